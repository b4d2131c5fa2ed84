/*
 * Stores sets of indexed values (index to object) for each row. A set is packed either inline into
 * a small fixed-size slot of bytes or out of line as a byte range in the lob storage. The 512-byte
 * file header keeps its column-name table in the same slot format. readValue decodes a slot into a
 * LongCounter whose owner map holds the values, putValue queues changes in BinaryValue.attributes,
 * and writeValueInternal merges them and re-encodes the slot, either appending a delta or
 * rewriting the full set. Decoded out-of-line sets are shared through an in-memory cache keyed by
 * their {position, length} pair, and the static helpers build new files and pick the hidden
 * "_LobNoSQL_" slot column.
 */
package com.dorlafen.sql;

import com.dorlafen.codec.Base64Encoder;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.AlterTableSpec;
import com.dorlafen.global.ArraySlice;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.Bits;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.DbConstants;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;
import com.dorlafen.json.ColumnKey;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.storage.Session;
import com.dorlafen.util.ArrayShift;

import java.sql.SQLException;

public class LobData extends LobFile {
	/**
	 * Secondary lob file: writeCustom and readCustom route tagged values through it while it is
	 * non-null, and flush, flushAll and setName drop it after passing the call on.
	 */
	private LobFile delegate;
	/**
	 * The json which contains lob references.
	 */
	private ColumnKey rowData;
	// The lob locator stored in storage.
	private BinaryValue locator;
	// The old lob locator.
	private BinaryValue header2;
	/**
	 * First-byte tags of a slot: 0 empty, 1 inline payload, 2 position/length range; 48 and 51 are
	 * the empty and locator bytes of type-3 slots, whose locator is Base64 text.
	 */
	protected static final byte TAG_NULL = 0;

	protected static final byte TAG_INLINE = 1;

	protected static final byte TAG_RANGE = 2;
	protected static final byte TAG_NOSQL_BYTES = 3;

	protected static final byte TAG_NULL_LOB = 48;

	protected static final byte TAG_NOSQL_LOCATOR = 51;

	/**
	 * Size passed to cache.compact before each insert in cacheValues.
	 */
	private int cacheLimit = 10000;
	private ObjectMap cache;
	protected static final int SMALL_LIMIT = 10;

	public LobData(FileNode file, int accessMode, int defaultChunkSize) throws SQLException {
		super(file, accessMode, defaultChunkSize);
	}

	@Override
	protected void readHeader() throws SQLException {
		// super.readHeader fills this.buffer. The cache is recreated here, so saveAll, which calls
		// this again, also drops all cached sets.
		super.readHeader();
		this.cache = new ObjectMap(100);
		this.header2 = parseLocator(this.buffer, 47);
		loadLocator();
	}

	private void loadLocator() throws SQLException {
		// Header layout shared with writeInline: byte 64 holds the flag bit, bytes 65 to 68 the
		// highest column index, bytes 69 to 85 the 17-byte slot whose decoded values form the
		// column table.
		int maxIndex = ByteCodec.readInt(this.buffer, 65, 4);
		this.locator = parseLocator(this.buffer, 69);
		this.rowData = new ColumnKey(this.locator.locator.owner, maxIndex, true);
		// The low bit of byte 64, set by buildHeader's compact argument and by setReadOnly,
		// decides whether rowData may add new keys.
		this.rowData.setAllowNewKeys(Bits.testLowBit(this.buffer[64]));
	}

	@Override
	public synchronized void flush() throws SQLException {
		// The delegate is dropped after flushing, so afterwards writeCustom falls through to
		// LobFile and a tag-60 value fails to read.
		super.flush();
		if (this.delegate != null) {
			this.delegate.flush();
			this.delegate = null;
		}
	}

	@Override
	protected int flushAll() throws SQLException {
		// Returns how many files were flushed: 2 when a delegate was present, otherwise 1.
		super.flushAll();
		if (this.delegate != null) {
			this.delegate.flushAll();
			this.delegate = null;
			return 2;
		}
		return 1;
	}

	@Override
	protected int setName(String name) throws SQLException {
		// Returns 2 when the delegate was renamed too, otherwise 1.
		super.setName(name);
		if (this.delegate != null) {
			this.delegate.setName(name);
			this.delegate = null;
			return 2;
		}
		return 1;
	}

	@Override
	public void setFallback(ValueHandler handler) {
		// Unlike flush, the delegate is kept here.
		super.setFallback(handler);
		if (this.delegate != null) {
			this.delegate.setFallback(handler);
		}
	}

	@Override
	public boolean writeCustom(ByteArrayBuffer buffer, Object[] customNodes, Object customValue) throws SQLException {
		// Only values with a positive lob tag are redirected. customNodes becomes a one-element
		// array holding the tag, and element 0 is serialized after the delegate's writeCustom
		// returns; readCustom later reads it back as a long[] locator.
		byte tagType = getLobType(customValue);
		if (tagType > 0) {
			customNodes = new Object[] { new Byte(tagType) };
			if (this.delegate != null) {
				this.delegate.writeCustom(buffer, customNodes, customValue);
				buffer.writeByte((byte) 60);
				buffer.writeByte(tagType);
				ValueSerializer.writeValue(buffer, customNodes[0]);
				return true;
			}
		}
		return super.writeCustom(buffer, customNodes, customValue);
	}

	/**
	 * Reads a custom value; tag 60 marks a value kept in the lob4lob file.
	 */
	@Override
	public Object readCustom(byte[] buffer, ByteCursor offset) throws SQLException {
		// A marker byte of 60 is followed by a type code and a serialized long[] locator, resolved
		// by the delegate; any other byte is unread with offset.back() so LobFile sees the whole
		// value.
		switch (buffer[offset.next()]) {
			case 60:
				try {
					byte typeCode = buffer[offset.next()];
					long[] locator = (long[]) ValueSerializer.readValue(buffer, offset);
					return this.delegate.createLobObject(typeCode, locator);
				} catch (Exception e) {
					// Every failure, including the NullPointerException when no delegate is set,
					// becomes an SQLException, and the message tells the two cases apart.
					if (this.delegate == null) {
						throw SQLState.SQLException("Failed to find lob4lob file.", 139264);
					}
					throw SQLState.SQLException(new StringBuffer().append("Dirty lob data").append(e.getMessage()).toString(), 139264);
				}
			default:
				offset.back();
				return super.readCustom(buffer, offset);
		}
	}

	/**
	 * Only changes the in-memory header; the bit reaches storage when writeInline next writes
	 * bytes 64 to 85. It is the same bit loadLocator reads as allowNewKeys.
	 */
	public void setReadOnly(boolean fixed) {
		if (fixed)
			this.buffer[64] = Bits.setBit(this.buffer[64], 0);
		else
			this.buffer[64] = Bits.clearBit(this.buffer[64], 0);
	}

	protected AlterTableSpec getValues() {
		return this.locator.locator.owner;
	}

	/**
	 * Renames a column in the header table. An entry that is a {name, int[]} array from
	 * writeColumns gets its name replaced in place, and any other entry is replaced by the bare
	 * name. The change is queued with locator.setAttribute for the next writeHeader. Returns the
	 * index, or Integer.MIN_VALUE when the name is unknown and nothing changes.
	 */
	public int updateField(String name, String newName) {
		int index = this.rowData.getIndexByKey().get(name);
		if (index != Integer.MIN_VALUE) {
			Object option = this.rowData.getValue(index);
			if ((option instanceof Object[]))
				((Object[]) option)[0] = newName;
			else {
				option = newName;
				this.rowData.getValues().put(index, option);
			}
			this.rowData.getIndexByKey().remove(name);
			this.rowData.getIndexByKey().put(newName, index);
			this.rowData.setModified(true);
			this.locator.setAttribute(index, option);
		}
		return index;
	}

	protected void writeHeader() throws SQLException {
		// override is false, so nothing is written unless the slot has pending attributes.
		writeInline(false, this.locator, this.rowData.getMaxIndex());
	}

	private BinaryValue parseLocator(byte[] buffer, int offset) throws SQLException {
		// Header slots are 17 bytes. readValue decodes an inline slot from this copy and loads a
		// range slot from storage.
		byte[] old_locator = new byte[17];
		System.arraycopy(buffer, offset, old_locator, 0, old_locator.length);

		BinaryValue locator = new BinaryValue(old_locator);
		readValue(locator, 0);
		return locator;
	}

	public synchronized void setLength(int length) throws SQLException {
		this.storage.setLength(length);
	}

	private static final byte[] buildHeader(byte typeCode, int chunkSize, boolean compact) throws SQLException {
		// The fixed 512-byte header holds the type code at byte 30, the length 512 in bytes 31 to
		// 32, the chunk size in bytes 33 to 34, the flag in byte 64, and -1 as the highest column
		// index in bytes 65 to 68, meaning no columns yet.
		byte[] buffer = new byte[512];
		ArrayUtils.copyInto(header, buffer, 0);
		buffer[30] = typeCode;
		ByteCodec.writeInt(512, buffer, 31, 2);
		// Chunk size is clamped to 24..256; for example 10 becomes 24 and 1000 becomes 256.
		if (chunkSize < 24)
			chunkSize = 24;
		else if (chunkSize > 256)
			chunkSize = 256;
		ByteCodec.writeInt(chunkSize, buffer, 33, 2);
		if (compact) {
			buffer[64] = (byte) (buffer[64] | 0x1);
		}
		ByteCodec.writeInt(-1, buffer, 65, 4);
		buffer[90] = 12;
		return buffer;
	}

	public FileNode createTemplate(int poolSize, Session session) throws SQLException {
		// The new temporary file holds this file's column table, highest index, flag and chunk
		// size, but none of the row data.
		FileNode file = this.context.createTemp("TMPL", context.getTempDirectory());
		writeLobs(file, this.locator, this.rowData.getMaxIndex(), Bits.testLowBit(this.buffer[64]), this.chunkSize, poolSize);
		return file;
	}

	public static boolean isDynamic(Column column) {
		// Only a String default equal to "dynamic", ignoring case, counts; null or any other type
		// gives false.
		Object shape = column.getDefaultValue();
		if ((shape instanceof String)) {
			return "dynamic".equalsIgnoreCase((String) shape);
		}
		return false;
	}

	/**
	 * Builds the column table for a new file. Each column except "_LobNoSQL_" becomes an entry
	 * {name, int[]} under an index, while "_LobNoSQL_" only sets the flag through isDynamic. The
	 * slot starts with an empty owner map, so writeInline stores just these entries with chunk
	 * size 24.
	 */
	public static void writeColumns(FileNode file, ObjectArrayList columns, int poolSize) throws SQLException {
		int maxIndex = -1;
		boolean dynamic = false;
		ArraySlice map = new ArraySlice(16, true);
		BinaryValue locator = new BinaryValue(17);
		locator.locator = new LongCounter();
		locator.locator.values = new long[] { 0L, 0L };
		locator.locator.owner = new AlterTableSpec();

		for (int i = 0; i < columns.size(); i++) {
			Column col = (Column) columns.get2(i);
			if ("_LobNoSQL_".equalsIgnoreCase(col.getName())) {
				dynamic = isDynamic(col);
			} else {
				// A name the map already knows reuses its index; otherwise indexes run 0, 1, 2 in
				// column order, and maxIndex ends at the last one, or -1 with no columns.
				int index = map.lookup(col.hashCode(), col.getName());
				if (index == Integer.MIN_VALUE) {
					index = ++maxIndex;
				}
				// int[] layout (as AbstractTable.loadMetadata reads it): type, length, precision, scale,
				// and 1 if nullable else 0.
				locator.setAttribute(index, new Object[] { col.getName(), new int[] { col.getType(), col.getLength(), col.getPrecision(), col.getScale(), (col.getNullable() == 1) ? 1 : 0 } });
			}
		}
		writeLobs(file, locator, maxIndex, dynamic, 24, poolSize);
	}

	public static void writeLobs(FileNode file, BinaryValue locator, int maxIndex, boolean compact, int chunkSize, int poolSize) throws SQLException {
		// The header type is always 30 here. With a locator the file is reopened and the slot
		// written with override true, so the table is stored even though it has no pending
		// changes.
		FileOpener.create(file, buildHeader((byte) 30, chunkSize, compact), poolSize, file.getOptions());
		if (locator != null) {
			LobData lobNoSql = new LobData(file, 1, poolSize);
			lobNoSql.readHeader();
			lobNoSql.writeInline(true, locator, maxIndex);
			lobNoSql.flush();
		}
	}

	/**
	 * Rebuilds the file, keeping only the column table. The old locator and max index are captured
	 * before readHeader replaces them, the file is cut to the 512-byte header, and the table is
	 * stored again with override. Returns 1.
	 */
	public int saveAll() throws SQLException {
		BinaryValue locator = this.locator;
		int maxKey = this.rowData.getMaxIndex();
		byte[] buffer = buildHeader(getType(), this.chunkSize,
				Bits.testLowBit(this.buffer[64]));
		this.storage.writeBytesAt(0L, buffer);
		this.storage.truncate(buffer.length);
		readHeader();

		if (locator != null) {
			writeInline(true, locator, maxKey);
			// Re-parses the header so locator and rowData reflect the slot just written.
			loadLocator();
		}
		return 1;
	}

	private void writeInline(boolean override, BinaryValue locator, int maxKey) throws SQLException {
		// headLength is the slot's own size, 17 bytes for header slots, so a table that would
		// encode larger goes out of line. Only when something changed are the 22 bytes 64 to 85
		// (flag, max index, slot) written back together.
		if (writeValueInternal(override, this, locator, 0, locator.getBytes().length, 0, this.context.getOptions())) {
			ByteCodec.writeInt(maxKey, this.buffer, 65, 4);
			System.arraycopy(locator.getBytes(), 0, this.buffer, 69, locator.getBytes().length);
			this.storage.writeRange(64L, this.buffer, 64, 22);
		}
	}

	/**
	 * Cache values.
	 */
	public void cacheValues(long[] locator, AlterTableSpec node) {
		// Entries are keyed by the {position, length} array also stored in the LongCounter's
		// values.
		this.cache.compact(this.cacheLimit);
		this.cache.put(locator, node);
	}

	public void removeCache(long[] locator) {
		this.cache.remove(locator);
	}

	protected int getTotalLength() {
		return this.buffer.length;
	}

	/**
	 * Write lob values.
	 *
	 * @param buffer
	 *            The target buffer,
	 * @param existing
	 *            The original lob values.
	 * @param decryptOnWrite
	 *            Whether null values are written as well.
	 * @param customHandler
	 *            The handler to convert custom values.
	 */
	public static void writeValues(ByteArrayBuffer buffer, AlterTableSpec existing, boolean decryptOnWrite, ValueHandler customHandler)
			throws SQLException {
		// Each entry is written as the index via writeCount, then the serialized value; readValue
		// and loadCachedValue read these back as pairs. With decryptOnWrite true, null entries are
		// written too, so a deletion is part of a delta.
		int[] indexes = existing.keys();
		int nindex = indexes.length;
		for (int i = 0; i < nindex; i++) {
			Object node = existing.get(indexes[i]);
			if ((node != null) || (decryptOnWrite)) {
				buffer.writeCount(indexes[i]);
				ValueSerializer.writeValue(buffer, node, customHandler);
			}
		}
	}

	protected byte getTag(BinaryValue locator, int offset) throws SQLException {
		// The tag selects the branch taken in readValue and writeValueInternal.
		return (byte) Bits.tagOf(locator.getBytes()[offset]);
	}

	/**
	 * Decodes the slot at offset into a fresh LongCounter. Tag 0 leaves owner null. Tag 1 reads a
	 * length whose width is firstWidth+1 bytes, then index/value pairs, and keeps {payload start,
	 * length} in values. Tag 2 reads a position and a length whose widths come from the first and
	 * second width fields. Any other tag decodes Base64 text into two longs. Range and Base64 data
	 * are loaded through loadCachedValue.
	 */
	protected void readValue(BinaryValue locator, int offset) throws SQLException {
		byte[] chged = locator.getBytes();
		int index = offset;
		byte header = chged[(index++)];
		int tag = Bits.tagOf(header);
		locator.locator = new LongCounter();
		switch (tag) {
			case 0:
				break;
			case 1:
				try {
					int intBytes = Bits.firstWidth(header) + 1;
					int length = ByteCodec.readInt(chged, index, intBytes);
					index += intBytes;

					AlterTableSpec inline = new AlterTableSpec();
					locator.locator.owner = inline;
					ByteCursor cursor = new ByteCursor();

					cursor.setPosition(index);
					locator.locator.values = new long[] { index, length };

					int end = index + length;
					while (cursor.getPosition() < end) {
						int nIndex = ByteArrayBuffer.readPackedInt(chged, cursor);

						Object value = ValueSerializer.readValue(chged, cursor, this.fallback);
						if (value == null) {
							inline.putNull(nIndex);
						} else
							inline.put(nIndex, value);
					}
				} catch (SQLException e) {
					// missingMemoFileMode 1 or 2 keeps whatever was decoded instead of failing;
					// any other mode rethrows.
					switch (this.context.getOptions().missingMemoFileMode) {
						case 1:
							break;
						case 2:
							break;
						default:
							throw e;
					}
				}
				break;
			default:
				try {
					long pos;
					long length;
					// For example, a header byte written by writeValueInternal as 2 | 1<<2 | 0<<5
					// yields a 2-byte position and a 1-byte length.
					if (tag == 2) {
						int intBytesh = Bits.firstWidth(header) + 1;
						int intBytesl = Bits.secondWidth(header) + 1;
						pos = ByteCodec.readLong(chged, index, intBytesh);
						index += intBytesh;
						length = ByteCodec.readLong(chged, index, intBytesl);
						index += intBytesl;
					} else {
						byte[] data = Base64Encoder.decode(chged, index, 64);
						// Only a 16-byte result, two longs, is accepted.
						if (data.length == 16) {
							ByteCursor cursor = new ByteCursor();
							pos = ByteArrayBuffer.readLong(data, cursor);
							length = ByteArrayBuffer.readLong(data, cursor);
						} else {
							throw SQLState.SQLException("Found invalid NoSQL values.", 139264);
						}
					}

					loadCachedValue(locator.locator, pos, length);
				} catch (SQLException e) {
					switch (this.context.getOptions().missingMemoFileMode) {
						case 1:
							break;
						case 2:
							break;
						default:
							throw e;
					}
				}
		}
	}

	/**
	 * Fills decoded with the values stored at {pos, length}. On a cache miss the chunks are read
	 * through a pooled buffer, decoded as index/value pairs and cached. On a hit, the cached map
	 * object itself becomes owner and is shared with every other reader of that range. Either way
	 * flags restart at {-1, 0}, clearing the append count.
	 */
	public void loadCachedValue(LongCounter decoded, long pos, long length) throws SQLException {
		long[] locator = new long[] { pos, length };
		AlterTableSpec cache = (AlterTableSpec) this.cache.get(locator);
		if (cache == null) {
			ByteArrayBuffer buffer = this.bufferPool.acquire();

			int[] meta = decoded.flags = new int[] { -1, 0 };
			truncateBuffer(buffer, readChunks(pos, length, buffer, meta));
			AlterTableSpec row = new AlterTableSpec();
			decoded.owner = row;

			ByteCursor offset = new ByteCursor();
			while (offset.getPosition() < buffer.length()) {
				int cindex = ValueSerializer.readInt(buffer, offset, this.fallback);

				Object value = ValueSerializer.readValue(buffer, offset, this.fallback);
				if (value == null) {
					row.putNull(cindex);
				} else {
					row.put(cindex, value);
				}
			}

			decoded.values = locator;
			cacheValues(locator, row);

			this.bufferPool.release(buffer);
		} else {
			decoded.values = locator;
			decoded.owner = cache;
			decoded.flags = new int[] { -1, 0 };
		}
	}

	/**
	 * With override false this returns false and leaves the bytes alone when the value has no
	 * pending attributes.
	 */
	protected static boolean writeValue(LobData lob4lob, BinaryValue jsonValue, int offset, int headLength, int nonce, Session session)
			throws SQLException {
		return writeValueInternal(false, lob4lob, jsonValue, offset, headLength, nonce, session);
	}

	/**
	 * Re-encodes the slot of jsonValue at offset after merging its pending attributes, and returns
	 * whether the slot changed. headLength is the room available for inline data, a non-zero nonce
	 * makes the owner map be cloned before merging, and override forces a full rewrite.
	 */
	protected static boolean writeValueInternal(boolean override, LobData lob4lob, BinaryValue jsonValue, int offset, int headLength, int nonce,
			Session session) throws SQLException {
		boolean headerModified = false;
		if (jsonValue.locator == null) {
			lob4lob.readValue(jsonValue, offset);
		}

		if ((!override) && (jsonValue.attributes == null)) {
			return headerModified;
		}

		headerModified = true;
		// encodeInline means extending what is already stored. For tags 0 and 1 that is a delta
		// appended to the inline payload; for other tags it is an append through storeBytes. It
		// requires no override and either a non-zero nonce or fewer than 10 appends counted in
		// flags[1].
		boolean encodeInline = !override && ((nonce != 0) || ((jsonValue.locator.flags != null) && (jsonValue.locator.flags[1] < 10)));
		AlterTableSpec cached = null;

		ByteArrayBuffer nchg = lob4lob.bufferPool.acquire();

		if (jsonValue.attributes != null) {
			writeValues(nchg, jsonValue.attributes, true,
					lob4lob.fallback);
		}
		byte type;
		// Driver types 4 and 6 always use the Base64 locator form (type 3), whatever tag the slot
		// holds; createLobColumn gives their slots 65 bytes.
		switch (session.driverType) {
			case 4:
			case 6:
				type = 3;
				break;
			default:
				type = lob4lob.getTag(jsonValue, offset);
		}

		int valueOffset = 0;
		ByteArrayBuffer lobData;
		switch (type) {
			case 1:
			case 0:
				// valueOffset is the payload length after appending the delta. For example, 9 old
				// bytes plus a 5-byte delta give 14, and encodedSize(14) must not exceed
				// headLength.
				int existingLength = jsonValue.locator.getIntValue();
				valueOffset = existingLength + nchg.size();
				if ((encodeInline) && (encodedSize(valueOffset) > headLength)) {
					encodeInline = false;
				}
				// When appending is off and old values exist, they are merged with the changes and
				// rewritten as one full set without nulls, which is then checked again for inline
				// fit.
				if (((!encodeInline) || (!encodeInline)) && (jsonValue.locator.owner != null) && (jsonValue.locator.owner.size() > 0)) {
					cached = (AlterTableSpec) jsonValue.locator.owner.clone();
					if (jsonValue.attributes != null) {
						cached.putAll(jsonValue.attributes);
					}

					lobData = lob4lob.bufferPool.acquire();
					writeValues(lobData, cached, false,
							lob4lob.fallback);
					if (encodedSize(lobData.size()) <= headLength) {
						encodeInline = true;
					} else {
						encodeInline = false;
					}
					lob4lob.bufferPool.release(nchg);
					nchg = lobData;
					lobData = null;

					// nchg now holds the full merged set, not a delta appended after the existingLength stored
					// bytes, so the payload starts at 0.
					existingLength = 0;
					valueOffset = nchg.size();
				}

				if (encodeInline) {
					byte[] data = jsonValue.getBytes();
					int p = offset;
					// An empty delta with nothing merged leaves nothing to store, so the slot
					// becomes tag 0 and the decoded state is reset.
					if (nchg.size() == 0) {
						data[(p++)] = 0;
						jsonValue.locator = new LongCounter();
						jsonValue.attributes = null;
					} else {
						int intBytes = Bits.byteLength(valueOffset);
						if (cached != null) {
							data[p] = 1;
							data[p] = (byte) (data[p] | intBytes - 1 << 2);
							jsonValue.locator.owner = cached;
						} else {
							// Delta path: the old payload stays in place, but the length field in
							// front of it may need a different width.
							int oldIntBytes = Bits.firstWidth(data[p]) + 1;
							data[p] = 1;
							if (oldIntBytes != intBytes) {
								data[p] = (byte) (data[p] | intBytes - 1 << 2);
								// When the length field changes width, the first existingLength bytes of the
								// inline payload after it are moved so they stay contiguous.
								ArrayShift.move(data, p + 1 + oldIntBytes, p + 1 + intBytes, existingLength);
							}

							if (jsonValue.locator.owner == null) {
								jsonValue.locator.owner = jsonValue.attributes;
							} else {
								// With nonce set, the owner map is copied before merging, so the
								// previous map object is left unchanged.
								if ((nonce != 0)) {
									jsonValue.locator.owner = ((AlterTableSpec) jsonValue.locator.owner.clone());
								}
								jsonValue.locator.owner.putAll(jsonValue.attributes);
							}
						}
						jsonValue.attributes = null;

						// The length field follows the header byte. values then records the
						// payload start and full length, and the delta is copied after the
						// existingLength old bytes.
						ByteCodec.writeInt(valueOffset, data, ++p, intBytes);
						p += intBytes;
						jsonValue.locator.values = new long[] { p, existingLength + nchg.size() };
						ArrayUtils.copyInto(nchg.getBuffer(), data, p + existingLength,
								nchg.size());
					}
					// This break is reached only when stored inline; otherwise control falls into
					// the out-of-line branch, with nchg already holding the full set if one was
					// merged.
					break;
				}
			default:
				// Merges the old values for a full rewrite, unless that already happened above or
				// the write is an append.
				if ((!encodeInline) && (cached == null) && (jsonValue.locator.owner != null) && (jsonValue.locator.owner.size() > 0)) {
					cached = (AlterTableSpec) jsonValue.locator.owner.clone();
					if (jsonValue.attributes != null) {
						cached.putAll(jsonValue.attributes);
					}
					lobData = lob4lob.bufferPool.acquire();
					writeValues(lobData, cached, false,
							lob4lob.fallback);
					lob4lob.bufferPool.release(nchg);
					nchg = lobData;
					lobData = null;
				}

				byte[] data = jsonValue.getBytes();
				int p = offset;
				// Nothing to store: type-3 slots get TAG_NULL_LOB, others tag 0.
				if ((!encodeInline) && (nchg.size() == 0)) {
					data[(p++)] = (type == 3) ? TAG_NULL_LOB : 0;
					jsonValue.locator = new LongCounter();
					jsonValue.attributes = null;
				} else {
					long lastValueOffset = jsonValue.locator.getLongValue();
					// Appending is allowed only when the previous position lies at or beyond
					// getTotalLength, past the header bytes.
					encodeInline = (encodeInline) && (lastValueOffset >= lob4lob.getTotalLength());

					long[] lobPos = lob4lob.storeBytes(lastValueOffset, nchg.getBuffer(), 0,
							nchg.size(), encodeInline, nonce == 0, !encodeInline,
							session.flags);

					// A fresh write caches the full map under its new {position, length} and
					// resets the append count. An append keeps the values array, stores lobPos[1]
					// for the next getLongValue, and counts one more append; with nonce 0, the
					// eleventh write after a fresh write is a full rewrite.
					if (!encodeInline) {
						jsonValue.locator.owner = (cached == null ? jsonValue.attributes : cached);

						lob4lob.cacheValues(lobPos, jsonValue.locator.owner);
						jsonValue.locator.values = lobPos;
						jsonValue.locator.flags = new int[] { -1, 0 };
					} else {
						if (jsonValue.locator.owner == null) {
							jsonValue.locator.owner = jsonValue.attributes;
						} else {
							if (nonce != 0) {
								jsonValue.locator.owner = ((AlterTableSpec) jsonValue.locator.owner.clone());
							}
							if (jsonValue.attributes != null)
								jsonValue.locator.owner.putAll(jsonValue.attributes);
						}

						jsonValue.locator.setLongValue(lobPos[1]);
						jsonValue.locator.flags[1] = (jsonValue.locator.flags[1] + 1);
					}
					jsonValue.attributes = null;
					// Type 3 writes tag 51 followed by the Base64 text of both values as 8-byte
					// fields, which readValue decodes back to 16 bytes.
					if (type == 3) {
						data[(p++)] = TAG_NOSQL_LOCATOR;
						byte[] bytes = new byte[16];
						ByteCodec.writeInt(jsonValue.locator.values[0], bytes, 0, 8);

						ByteCodec.writeInt(jsonValue.locator.values[1], bytes, 8, 8);

						ArrayUtils.copyInto(StringUtils.getBytes(Base64Encoder
								.encode(bytes), "ISO8859_1"), data, p);
					} else {
						// Tag 2 carries the byte widths minus one at bits 2 and 5; for example
						// widths 3 and 2 give 2 | 2<<2 | 1<<5 = 42.
						data[p] = 2;
						int intBytesh = Bits.longByteLength(jsonValue.locator.values[0]);
						int intBytesl = Bits.longByteLength(jsonValue.locator.values[1]);
						data[p] = (byte) (data[p] | intBytesh - 1 << 2);
						data[p] = (byte) (data[p] | intBytesl - 1 << 5);
						p++;

						ByteCodec.writeInt(jsonValue.locator.values[0], data, p,
								intBytesh);
						p += intBytesh;

						ByteCodec.writeInt(jsonValue.locator.values[1], data, p,
								intBytesl);
						p += intBytesl;
					}
				}
		}
		lob4lob.bufferPool.release(nchg);
		return headerModified;
	}

	protected static void putValue(BinaryValue jsonValue, int index, Object value) {
		// Queues a change: getValue sees it before the decoded values, and writeValueInternal
		// merges it on the next write.
		if (jsonValue.attributes == null) {
			jsonValue.attributes = new AlterTableSpec();
		}
		jsonValue.attributes.put(index, value);
	}

	/**
	 * Bytes an inline slot needs: one header byte, the length field and the payload; a 14-byte
	 * payload with a 1-byte length takes 16.
	 */
	protected static int encodedSize(int length) {
		return 1 + Bits.byteLength(length) + length;
	}

	/**
	 * Pending attributes win, with NOT_FOUND telling an absent index apart from one set to null.
	 * Otherwise the slot is decoded on first use and its owner map consulted; an empty slot yields
	 * null.
	 */
	protected static final Object getValue(LobData lob4lob, BinaryValue jsonValue, int offset, String key) throws SQLException {
		int index = lob4lob.rowData.getIndex(key);
		if (jsonValue.attributes != null) {
			Object m = jsonValue.attributes.lookup(index);
			if (m != AlterTableSpec.NOT_FOUND) {
				return m;
			}
		}

		Object value = null;
		if (jsonValue.locator == null) {
			lob4lob.readValue(jsonValue, offset);
		}

		if (jsonValue.locator.owner != null) {
			value = jsonValue.locator.owner.get(index);
		}

		return value;
	}

	/**
	 * Collects the columns whose values go into the hidden slot column. With onlyRegisterFirst,
	 * lob columns are moved from lobs into targets, and a column named LOB_NOSQL_NAME is removed
	 * and used as conflict; all other entries stay.
	 */
	public static ObjectArrayList filterLobs(AbstractValueList lobs, ObjectArrayList targets, Column conflict, boolean onlyRegisterFirst, Session session) throws SQLException {
		if (onlyRegisterFirst) {
			for (int i = 0; i < lobs.size(); i++) {
				Object obj = lobs.get2(i);
				if ((obj instanceof Column)) {
					Column col = (Column) obj;
					if (col.isLob()) {
						if (targets == null) {
							targets = new ObjectArrayList();
						}

						targets.add(col);
					} else if (DbConstants.LOB_NOSQL_NAME.equalsIgnoreCase(col.getName())) {
						conflict = col;
					} else {
						continue;
					}

					lobs.remove(i);
					// Steps back after a removal so the entry shifted into position i is not
					// skipped.
					i--;
				}
			}
		}
		// With no lob columns, a slot column is still added if conflict is dynamic; otherwise null
		// is returned and lobs gets none.
		if ((targets == null) || (targets.size() == 0)) {
			if ((conflict == null) || (!isDynamic(conflict))) {
				targets = null;
			} else {
				if (targets == null) {
					targets = new ObjectArrayList();
				}
			}
		}
		if (targets != null) {
			// The chosen slot column is appended to both lists.
			Column lob4lob = createLobColumn(conflict, false, session);
			lobs.add(lob4lob);
			targets.add(lob4lob);
		}
		return targets;
	}

	/**
	 * Picks the slot column: 65 bytes for driver types 4 and 6, otherwise 17. A DataType conflict
	 * of another type, or shorter than that, is replaced, keeping its default. force replaces any
	 * remaining conflict, keeping its length and default. Otherwise conflict is returned
	 * unchanged, and a replacement is a hidden type -3 "_LobNoSQL_" column.
	 */
	public static Column createLobColumn(Column conflict, boolean force, Session session) {
		Object shape = null;
		int size;
		switch (session.driverType) {
			case 4:
			case 6:
				size = 65;
				break;
			default:
				size = 17;
		}
		if (((conflict instanceof DataType))
				&& ((conflict.getType() != -3)
						|| (conflict.getLength() < size))) {
			shape = conflict.getDefaultValue();
			conflict = null;
		}

		if ((force) && (conflict != null)) {
			shape = conflict.getDefaultValue();
			size = conflict.getLength();
			conflict = null;
		}

		if (conflict == null) {
			DataType lobCol = new DataType(-3, size, 0, null);
			lobCol.setName("_LobNoSQL_");
			lobCol.setHidden(true);
			lobCol.setDefaultValue(shape);
			conflict = lobCol;
		}

		return conflict;
	}
}
