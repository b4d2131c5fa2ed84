package com.dorlafen.storage;

import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.Clock;
import com.dorlafen.global.SQLState;
import com.dorlafen.security.BlockCipher;

import java.sql.SQLException;
import java.util.Arrays;

class CryptFile extends RandomAccessBase
{
	private static final byte[] CRYPT_HEADER = "Dorlafen Crypt File\r"
			.getBytes();

	private static final int BLOCK_SIZE = 1024;

	private static final int VERSION = 0x1;

	private int pad = 0;

	private long position = 0;

	private BlockCipher cipher = null;

	private int chunkSize = BLOCK_SIZE;

	private byte[] chunkBuf;

	private byte[] cipherBuf;

	private byte[] plainBuf;

	public static final boolean isCryptFile(PagedStorage file)
			throws SQLException
	{
		if (file.readByteAt(0) != VERSION)
		{
			return false;
		}
		byte[] temp = new byte[CRYPT_HEADER.length];
		file.readAt(1, temp);
		return ArrayUtils.equals(temp, CRYPT_HEADER);
	}

	public static final byte[] createHeader(CreateParams params)
			throws SQLException
	{
		byte[] header = new byte[BLOCK_SIZE];
		header[0] = VERSION;
		// copy header
		ArrayUtils.copyInto(CRYPT_HEADER, header, 1);
		// random filler bytes
		for (int i = 1 + CRYPT_HEADER.length; i <= 23; i++)
		{
			header[i] = (byte) (Math.random() * 256);
		}
		// write cipher type
		ByteCodec.writeInt(params.cipherType, header, 24, 1);
		// random elements
		for (int i = 32; i <= 35; i++)
		{
			header[i] = (byte) (Math.random() * 256);
		}
		// initialze cipher
		BlockCipher cipher = BlockCipher.create(params.key, params.cipherType);
		// padding of the header text to the cipher block size
		byte pad = (byte) (CRYPT_HEADER.length % cipher.blockSize());
		// encrypt the first block of Dorlafen Crypt File
		cipher.encrypt(CRYPT_HEADER, 0, CRYPT_HEADER.length, header, 38);
		// the real IV
		long iv = Clock.currentTime();
		ByteCodec.writeLong(iv, header, 56, 8);
		// optionally store the key, encrypted with a key made of IV and
		// CRYPT_HEADER
		int off = 66;
		if (params.storeKey)
		{
			byte[] temp = new byte[8 + CRYPT_HEADER.length];
			ByteCodec.writeLong(iv, temp, 0, 8);
			ArrayUtils.copy(CRYPT_HEADER, 0, temp, 8, CRYPT_HEADER.length);
			BlockCipher cipher1 = BlockCipher.create(temp, params.cipherType);
			byte[] key = cipher1.encryptBytes(params.key, 0, params.key.length);
			if (key.length > 958)
			{
				throw SQLState.SQLException(
						"Inner Error: can't store such a long key.",
						139264);
			}
			ByteCodec.writeInt(key.length, header, 64, 2);
			ArrayUtils.copy(key, 0, header, 66, key.length);
			off += key.length;
		}
		// random elements
		for (int i = off; i <= 1023; i++)
		{
			header[i] = (byte) (Math.random() * 256);
		}
		return header;
	}

	protected long toDataOffset(long pos)
	{
		return pos + BLOCK_SIZE;
	}

	private void setPadding(byte pad) throws SQLException
	{
		if (this.pad != pad)
		{
			this.pad = pad;
			storage.seek(36);
			scratch[0] = pad;
			storage.write(scratch, 0, 1);
			storage.seek(this.position + BLOCK_SIZE);
		}
	}

	public CryptFile(PagedStorage storage, byte[] key) throws SQLException
	{
		super(storage);
		byte[] header = new byte[BLOCK_SIZE];
		storage.readAt(0, header);
		byte cipherType = header[24];
		pad = ByteCodec.readInt(header, 36, 1);
		// get the key
		int keysize = ByteCodec.readInt(header, 64, 2);
		if (keysize <= 0 || keysize > 958)
		{
			// disk corrupted or no stored key
			if (keysize != 0) // note that keysize may be zero in normal case
			{
				throw SQLState.SQLException(
						"Inner Error: a corrupted key information.",
						139264);
			}
			else if (key == null)
			{
				throw SQLState.SQLException(
						"Failed to find a stored key.",
						139264);
			}
		}
		if (keysize > 0)
		{
			long iv = ByteCodec.readLong(header, 56, 8);
			byte[] temp = new byte[8 + CRYPT_HEADER.length];
			ByteCodec.writeLong(iv, temp, 0, 8);
			ArrayUtils.copy(CRYPT_HEADER, 0, temp, 8, CRYPT_HEADER.length);
			BlockCipher cipher1 = BlockCipher.create(temp, cipherType);
			key = cipher1.decryptBytes(header, 66, keysize);
		}
		// initialize cipher
		this.cipher = BlockCipher.create(key, cipherType);
		// check key
		byte[] check = this.cipher.decryptBytes(header, 38, 16);
		if (!ArrayUtils.equals(check, Arrays.copyOf(CRYPT_HEADER, check.length)))
		{
			throw SQLState.SQLException(
					"Maybe you're using a wrong key for crypted file.",
					139264);
		}
		// prepare for IO
		chunkSize = cipher.blockSize() * 128;
		chunkBuf = new byte[chunkSize + cipher.blockSize() * 2];
		cipherBuf = new byte[chunkBuf.length];
		plainBuf = new byte[chunkBuf.length];
	}

	public void seek(long newPosition) throws SQLException
	{
		if (this.position != newPosition)
		{
			try
			{
				storage.seek(newPosition + BLOCK_SIZE);
				this.position = newPosition;
			}
			catch (SQLException ex)
			{
				throw closeWithException(ex);
			}
		}
	}

	public int read(byte[] buf, int off, int suggestLen) throws SQLException
	{
		try
		{
			int charge = 0;
			// initialize start position
			long offset, beg;
			beg = this.position;
			offset = this.position;
			while (true)
			{
				// read at most one chunk per pass
				int len = suggestLen > chunkSize ? chunkSize : suggestLen;
				// prepare for alignment
				int lpad = (int) (offset % cipher.blockSize());
				int rpad = 0;
				int total = len + lpad;
				if (total % cipher.blockSize() != 0)
				{
					// get the real size for IO operation
					rpad = cipher.blockSize() - total % cipher.blockSize();
					total += rpad;
				}
				// read
				seek(offset - lpad);
				int count = storage.read(cipherBuf, 0, total);
				// keep only whole cipher blocks
				count = count - count % cipher.blockSize();
				int avail = (int) Math.min(Math.min(len, count - lpad), length() - offset);
				if (avail > 0)
				{
					// decrypt
					cipher.decrypt(cipherBuf, 0, count, plainBuf, 0);
					// restore real bytes
					count = avail;
					System.arraycopy(plainBuf, lpad, buf, off, count);
					// move pointers
					off += count;
					suggestLen -= count;
					charge += count;
					offset += count;
					if (suggestLen > 0)
					{
						continue;
					}
				}
				break;
			}
			// set the position after the bytes read
			this.seek(beg + charge);
			return charge;
		}
		catch (SQLException ex)
		{
			throw closeWithException(ex);
		}
	}

	public void write(byte[] buf, int off, int suggestLen) throws SQLException
	{
		try
		{
			int len = suggestLen;
			long offset, beg;
			beg = this.position;
			offset = this.position;
			byte rpad = 0;
			boolean changePadding = (this.length() <= offset
					+ suggestLen);
			while (suggestLen > 0)
			{
				int total = suggestLen > chunkSize ? chunkSize : suggestLen;
				// align the chunk to the cipher block size
				int lpad = (int) (offset % cipher.blockSize());
				rpad = 0;
				total += lpad;
				if (total % cipher.blockSize() != 0)
				{
					rpad = (byte) (cipher.blockSize() - total
							% cipher.blockSize());
					total += rpad;
				}
				// prepare datas which will be written into disk
				if (lpad > 0)
				{
					seek(offset - lpad);
					read(chunkBuf, 0, lpad);
				}
				if (rpad > 0)
				{
					seek(offset + total - lpad - rpad);
					read(chunkBuf, total - rpad, rpad);
				}
				System.arraycopy(buf, off, chunkBuf, lpad, total - lpad - rpad);
				// encrypt
				cipher.encrypt(chunkBuf, 0, total, this.plainBuf, 0);
				// write to disk
				seek(offset - lpad);
				this.storage.write(plainBuf, 0, total);
				// move pointers
				off += total - lpad - rpad;
				suggestLen -= total - lpad - rpad;
				offset += total - lpad - rpad;
			}
			// a written may cause the file extended
			if (changePadding)
			{
				setPadding(rpad);
			}
			// set the position after the bytes written
			this.seek(beg + len);
		}
		catch (SQLException ex)
		{
			throw closeWithException(ex);
		}
	}

	// file length
	protected void setLength(long newLength) throws SQLException
	{
		byte pad1 = (byte) (newLength % cipher.blockSize());
		if (pad1 != 0)
		{
			pad1 = (byte) (cipher.blockSize() - pad1);
		}
		setPadding(pad1);
		storage.setLength(newLength + BLOCK_SIZE + pad);
	}

	protected long length() throws SQLException
	{
		return storage.length() - BLOCK_SIZE - pad;
	}
}
