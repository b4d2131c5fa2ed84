/*
 * Converts column values into sortable key bytes and reads or writes the 512-byte header block
 * that describes a column stored in a paged DBF file. openColumns looks at the file's first bytes
 * and builds either a single index, a single column, or a root column whose index entries give the
 * header positions and data of child columns. Each column's constructor runs doInit to decode the
 * header flags and pick an IndexNode3 or IndexPage store. Child columns pass nextPosition,
 * setPosition and advance up to their parent, so one root header holds the shared free-block slot.
 * buildKeyBytes and encodeForWrite go through toFieldBytes and translateBytes; reverseTranslate
 * undoes the translation step.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.expression.ExpressionNode;
import com.dorlafen.expression.Filter;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ByteConstants;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.IntList;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.Money;
import com.dorlafen.sql.common.SqlTypes;
import com.dorlafen.storage.PagedStorage;
import com.dorlafen.types.DoubleCodec;
import com.dorlafen.types.FieldTypes;

import java.sql.SQLException;
import java.util.Date;

/**
 * recordCount is used as the file offset of this column's header block: doInit reads rawData from
 * there and advance writes it back there.
 */
class DbfBaseColumn extends AbstractDbfIndex {
	static final int INVALID_INDEX=-1;
	protected static final int BLOCK_SIZE = 0x200;// 512;

	protected static final int RESERVED_OFFSET = 500;

	protected static final int FLAGS_OFFSET = 488;

	protected static final short FLAG_HIGH = 0x80;

	protected static final short FLAG_MID = 0x40;

	protected static final short FLAG_LOW = 0x20;

	protected AbstractDbfIndex parent = null;

	protected short typeFlags;

	protected short fieldType = 0;

	protected Object defaultValue;

	private boolean nullAllowed;

	protected int dbfFlags = 0;

	protected int encryptionFlag = 0;
	
	// -80298029 marks the type as not yet resolved
	private int cachedSqlType=-80298029;

	protected byte padByte;

	private byte nullByte;
    private boolean dirty = false;

	/**
	 * Holds one reusable block position taken from header offset 4; INVALID_INDEX (-1) means no
	 * block is free.
	 */
	private int recordCount3 = 0;

	/**
	 * Returns a fixed limit for each type code and 0 for any code not listed.
	 */
	protected long getMaxLength(int type) {
		switch (type) {
		case 4:
		case 1024:
			return 0x40000000;
		case 8:
		case 16:
		case 256:
			return 999999999;
			
		case 512:
			return 0x3FFFFFFE;

		case 1:
		case 2:
		case 32:
		case 64:
		case 128:
		case 2048:
			return 0x7FFFFFFE;
		default:
			return 0;
		}

	}

	/**
	 * Returns a fixed width for each type code and 1024 for any code not listed.
	 */
	protected int getKeyWidth(int type) {
		switch (type) {
		case 1:
		case 2:
		case 32:
		case 64:
		case 128:
		case 512:
		case 2048:
			return 1;
		case 4:
		case 1024:
			return 0x3fffffff;
		case 8:
		case 16:
		case 256:
			return 2;

		default:
			return 1024;
		}

	}

	protected int getBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * The type is looked up once and then cached. A column named RECNO() (any letter case) whose
	 * looked-up type is 4 is reported as 8 instead.
	 */
	protected int getKeyType() {
		if(this.cachedSqlType==-80298029){
			cachedSqlType=SqlTypes.typeOf(file);
			if (this.cachedSqlType==4 && "RECNO()".equalsIgnoreCase(name)) {
				cachedSqlType = 8;
			}
		}
		
		return cachedSqlType;
	}
	/**
	 * Sets padByte and nullByte from the field type and key type. For type 2048 both become 0, and
	 * a default table whose entry 32 is 0x11 is copied with that entry cleared, so the array that
	 * was held before is never changed. This assumes the table has at least 33 entries.
	 */
	protected void normalizeData(int type){
	    padByte=FieldTypes.padByteFor(this.fieldType,this.getKeyType(),true);
		this.nullByte=FieldTypes.padByteFor(this.fieldType,this.getKeyType(),false);
		
		if(type==2048){
			// no padding for this type
			nullByte=0;
			padByte=0;
			if(this.defaultValue instanceof byte[]){
				byte[] value=((byte[])this.defaultValue);
				if(value[32]==0x11){
					byte[] normalized=ArrayUtils.copyOf(value);
					normalized[32]=0;
					this.defaultValue=normalized;
				}
			}else if(this.defaultValue instanceof byte[][]){
				byte[][] value=((byte[][])this.defaultValue);
				if(value[32][0]==0x11){
					byte[][] normalized=new byte[value.length][];
					for(int i=0;i<normalized.length;i++)
						normalized[i]=value[i];
					normalized[32]=ArrayUtils.copyOf(normalized[32]);
					normalized[32][0]=(byte)0;
					this.defaultValue=normalized;
				}
			}
		}
	}
	/**
	 * A root column hands out its free slot once, then stores -1 at header offset 4 and marks the
	 * header dirty so that advance writes it out. When no slot is free, or the column is closed, a
	 * new 512-byte block is allocated. Child columns always use the root's slot.
	 */
	protected synchronized int nextPosition() throws SQLException {
		if (this.parent == null) {
			int _return;
			if (this.recordCount3 != INVALID_INDEX && !this.closed) {
				_return = this.recordCount3;
				this.recordCount3 = INVALID_INDEX;
				ByteCodec.writeInt(this.recordCount3, this.rawData, 4, 4);
				this.dirty = true;
			} else {
				_return = this.allocateBlock(BLOCK_SIZE);
			}
			return _return;
		} else {
			return this.parent.nextPosition();
		}
	}

	/**
	 * Only the in-memory slot changes; rawData and dirty are left as they are.
	 */
	protected synchronized void setPosition(int position) throws SQLException {
		if (this.parent == null) {
			if (this.recordCount3 != position)
				this.recordCount3 = position;
		} else
			this.parent.setPosition(position);
	}

	/**
	 * Returns true if the parent reported a write or if this header was dirty and was written.
	 */
	protected synchronized boolean advance(boolean writeData) throws SQLException {
		
		boolean flag = false;
		if (this.parent != null) {
			flag = parent.advance(writeData);
		} else {
			// When writeData is set on a closed root, the big-endian counter at header offset 8 is
			// increased by one and only those 4 bytes are written to disk.
			if (writeData && this.closed) {
				ByteCodec.writeIntBE(ByteCodec.readIntBE(rawData,8,4)+1, rawData, 8, 4);
				this.getCurrentFile().writeRange(recordCount+8, rawData,8,4);
			}
		}
		if(this.dirty){
			this.getCurrentFile().write(this.recordCount, this.rawData);
			this.dirty=false;
			flag=true;
		}
		return flag;
	}

	protected void bindFilter(Filter filter) throws SQLException {
	   ((IndexPage)this.indexStore).setFilter(filter);

	}

	/**
	 * parent is assigned before doInit runs, because doInit treats a root column (parent null)
	 * differently. When data is null, the expression is built from the name that doInit read.
	 */
	protected DbfBaseColumn(PagedStorage[] files, int fileNo,int keyPosition, AbstractDbfIndex parent, byte[] data, int indexNo,
			short mode, String locale, short flagEncode) throws SQLException {
		super(files,fileNo,keyPosition, data, indexNo, mode, locale, flagEncode);
		this.parent = parent;
		
		this.doInit();
		if (data == null) {
			initExpression((Object) name);
		}
	}

	/**
	 * Header layout: offset 0 holds position, 4 the free slot, 12 recordLength (2 bytes), 14 flags
	 * and 15 the encryption flag. Flag bit 0x04 gives width 4, otherwise 0x01 gives width 2,
	 * otherwise the width is 1. Bit 0x02 allows nulls. The first of bits 0x80, 0x40, 0x20 that is
	 * set becomes typeFlags.
	 */
	protected void doInit() throws SQLException {
		this.rawData = new byte[512];
		this.getCurrentFile().read(recordCount,rawData);
		this.position = ByteCodec.readInt(this.rawData, 0, 4);

		this.recordCount3 = ByteCodec.readInt(this.rawData, 4, 4);

		this.recordLength = ByteCodec.readInt(this.rawData, 12, 2);
		this.dbfFlags = this.rawData[14];
		if ((this.dbfFlags & 0x04) != 0) {
			this.fieldWidth = 4;
		} else if ((this.dbfFlags & 0x01) != 0) {
			this.fieldWidth = 2;
		} else {
			this.fieldWidth = 1;
		}
		this.nullAllowed = ((this.dbfFlags & 0x02) != 0);
		if ((this.dbfFlags & 0x80) != 0) {
			this.typeFlags = FLAG_HIGH;
		} else if ((this.dbfFlags & 0x40) != 0) {
			this.typeFlags = FLAG_MID;
		} else if ((this.dbfFlags & 0x20) != 0) {
			this.typeFlags = FLAG_LOW;
		}
		// A stored free slot of 0 is read as "none", so position 0 is never handed out as free.
		if (this.parent == null) {
			if (this.recordCount3 == 0)
				this.recordCount3 = -1;
		}
		this.encryptionFlag = this.rawData[15];
		
		// Width 1 with encryption flag 0x05 becomes 9. Bit 8 then selects IndexNode3 below.
		if(this.encryptionFlag==0x05&&this.fieldWidth==1){
			this.fieldWidth|=8;
		}
		
		// The field type is read only when typeFlags is 0 or FLAG_MID; a FLAG_LOW column keeps
		// field type 0 and no default.
		if ((this.typeFlags & FLAG_HIGH) == 0) {
			if (((this.typeFlags & FLAG_LOW) == 0)
					|| ((this.typeFlags & FLAG_MID) != 0)) {
				fieldType = FieldTypes.readType(this.rawData, 494,this.expression);
				switch(fieldType){
				case 2:
					this.defaultValue=Boolean.TRUE;
					break;
				default:
					this.defaultValue = FieldTypes.defaultValueFor(fieldType);
				}
			}
			this.indexMap = new boolean[] { (this.rawData[502] & 0x01) != 0 };
			this.lengths = new int[] { this.recordLength };

			// The name and comment come from the block that follows the header. Each stored length
			// counts one extra byte, so size-1 bytes are decoded, and the comment starts right
			// after the name.
			int nameSize = ByteCodec.readInt(this.rawData, 510, 2);
			int descriptorSize = ByteCodec.readInt(this.rawData, 506, 2);
			byte[] descriptor = new byte[512];
			this.getCurrentFile().read(recordCount+BLOCK_SIZE, descriptor);
			if (nameSize > 1) {
				name = StringCodec.decode(descriptor, 0, nameSize - 1,this.expression);
				if (descriptorSize > 1) {
					// parse comment
					this.comment = StringCodec.decode(descriptor,nameSize,descriptorSize - 1, this.expression);
				}
			}
			this.parseIndexExpression(this.expression,true);
		} else {
			// A FLAG_HIGH column is given type 12 here, so getKeyType never runs its lookup for
			// it.
			this.cachedSqlType=12;
			this.indexMap = new boolean[] { false };
			this.lengths = new int[] { this.recordLength };
		}
		if ((this.fieldWidth & 8) != 0) {
			this.indexStore = new IndexNode3(this);
		} else {
			this.indexStore = new IndexPage(this);
		}
	}

	/**
	 * A first byte of 82 or -127 (0x81 as a signed byte) opens the file as a single DbfIndex.
	 * Otherwise the flags at byte 14 of the first header decide the result.
	 */
	protected static AbstractDbfIndex[] openColumns(PagedStorage[] file, int fileNo, short mode, String locale, short flagEncode) throws SQLException {
		int firstFlag = (byte) file[fileNo].readByteAt(0);
		if (firstFlag == 82
				|| (firstFlag == -127)) {
			AbstractDbfIndex index[] = new AbstractDbfIndex[1];
			index[0] = new DbfIndex(file,fileNo,0, null, 1, mode, locale,flagEncode);
			return index;
		} else {
			int firstFieldFlags = file[fileNo].readByteAt(14);
			// With bit 0x80 set, a root column is read at position 0. Each entry in its index
			// gives a child header position, and the matching key, with its zero padding removed,
			// becomes that child's data. Children are numbered from 1.
			if ((firstFieldFlags & 0x80) != 0) {
				DbfBaseColumn indexObj = new DbfBaseColumn(file, fileNo, 0,null,
						null, 0, mode, locale, flagEncode);
				IntList positions = indexObj.indexStore.getPositions();
				if (positions != null && positions.size() > 0) {
					AbstractDbfIndex indexes[] = new AbstractDbfIndex[positions.size()];
					AbstractValueList keys = ((IndexPage) indexObj.indexStore).getKeys();
					byte[] data;
					for (int i = 0; i < indexes.length; i++) {
						data = (byte[]) keys.get(i);
						data = ByteArrays.trimRange(data, 0, data.length, (byte) 0);
						indexes[i] = new DbfBaseColumn(file, fileNo,
								positions.get(i), indexObj, data, i + 1, mode,locale, flagEncode);
					}
					return indexes;
				}
			}
			// Also reached when the root has no entries; the root built above is then dropped and
			// a single column is opened at position 0.
			AbstractDbfIndex[] columns = new AbstractDbfIndex[1];
			if ((firstFieldFlags & 0x40) != 0 || (firstFieldFlags & 0x20) != 0) {
				columns[0] = new DbfBaseColumn(file, fileNo, 0, null, null, 1,mode, locale, flagEncode);
			} else {
				columns[0] = new DbfTableFile(file, fileNo, 0, null,1, mode, locale, flagEncode);
			}
			return columns;
		}
	}

	/**
	 * For the string and binary codes the bytes are cut at the first zero, except for a nullable
	 * value whose first byte is zero, and then padded to `type` bytes. The pad is spaces on the
	 * left when file is an ExpressionNode with operator 61, and padByte on the right otherwise.
	 */
	protected byte[] buildKeyBytes(int type, Object value, int width,String format) throws SQLException {
		byte[] data = toFieldBytes(this.fieldWidth,this.getKeyType(), value, type,
				format, this.nullAllowed, this.defaultValue,this.padByte);
		switch (this.getKeyType()) {
		   case -4:
		   case -3:
		   case -2:
		   case -1:
		   case 1:
		   case 12:
				  boolean isEng=false;
				  if(file instanceof ExpressionNode){
					  isEng=(((ExpressionNode)file).getOperator()==61);
				  }
				  if(!this.nullAllowed||data[0]!=(byte) 0){
						data=ByteArrays.trimAt(data,(byte) 0);
					}
				  if(isEng){
					  data=padLeft(data,type,(byte)' ');
				  }else{
					  data = padRight(data, type, this.padByte);
				  }
		}
		return data;

	}		
	
	/**
	 * Nothing changes when the flag is off, the data is null, or padByte already equals nullByte.
	 * Otherwise the trailing pad bytes of string and binary values are replaced with nullByte and
	 * the length is kept.
	 */
	protected byte[] encodeForWrite(byte[] fieldData,boolean include_null_flag) throws SQLException{
		 if(!include_null_flag||this.padByte==this.nullByte||fieldData==null)
			   return fieldData;
		   
		int type=this.getKeyType();
		switch (type) {
		 	case -4:
		 	case -3:
		 	case -2:
		 	case -1:
		 	case 1:
			case 12:
				  boolean isEng=false;
				  if(file instanceof ExpressionNode){
					  isEng=(((ExpressionNode)file).getOperator()==61);
				  }
				  if(isEng)
					  fieldData=padLeft(fieldData,fieldData.length,(byte)' ');
				  else
					  fieldData=this.padWith(fieldData,fieldData.length,this.padByte,this.nullByte);
		}
		return fieldData;
	}
	/**
	 * Copies at most fieldLength bytes and fills the rest with _2ndByte unless that byte is 0. For
	 * example, "AB  " with fieldLength 6, ' ' and 0 gives A, B and four zero bytes, because the
	 * two trailing spaces are replaced.
	 */
	protected static final byte[] padWith(byte[] data,int fieldLength,byte _1stByte,byte _2ndByte){
		 byte[] _return;
			 _return=new byte[fieldLength];
			 int count=data.length<=fieldLength?data.length:fieldLength;
			 System.arraycopy(data,0, _return, 0, count);
			 if(_2ndByte!=0&&fieldLength>count){	
				 ArrayUtils.fill(_return,count,fieldLength-count, _2ndByte);
			 }
			 int tail=count-1;
			 // replace the trailing run of the first byte with the second
			 if(_1stByte!=_2ndByte)
				 for(;tail>=0;tail--){
						 if(_return[tail]==_1stByte)
						     _return[tail]=_2ndByte;
						 else break;
				 }
		 return _return;
	 }

	private static final byte[] toFieldBytes(int fieldWidth,int dataType,Object value,int fieldLength,String locale,boolean nullAllowed,Object defaultValue,byte padByte) throws SQLException{
		byte[] _return;
		// A null value gives fieldLength zero bytes when the column is nullable. Non-null values
		// in a nullable column start with 0x80, so nulls sort before them. A non-nullable string
		// column is instead filled with padByte, or gets the fixed six-byte array when the default
		// is Boolean.TRUE, whatever fieldLength is.
		if(value==null){
			int length=fieldLength;
			_return=new byte[length];
			if(!nullAllowed)
				switch(dataType){
				case -4:
				case -3:
				case -2:
				case -1:
				case 1:
				case 12:
					if(defaultValue==Boolean.TRUE){
						_return=new byte[]{7,2,1,1,1,1};
					}else{
						ArrayUtils.fill(_return, padByte);
					}
					break;
					
				case 91:
				case 92:
				case 93:
					_return[0]=(byte)0x80;
					break;
				}
			  return _return;
		}
		// a leading 0x80 byte is written when the column allows null values
		switch(dataType){
		case -7:{
			_return=new byte[fieldLength];
			int offset=0;
			if(nullAllowed)
				_return[offset++]=(byte)0x80;
			boolean tf=ValueConverter.toBoolean(value, locale);
			// With width 8, true is stored as 0x01 and false stays 0; any other width stores 'T'
			// or 'F'.
			switch(fieldWidth){
			case 8:
				if(tf)
					_return[offset]=(byte)0x01;
				break;
			default:
				_return[offset]=tf?(byte)'T':(byte)'F';
			}
			return _return;
		}
		case -6:
		case -5:
		case 4:
		case 5:{
			int i=ValueConverter.toInt(value, locale);
			// flip the sign bit so the bytes sort in numeric order
			if(i>=0)
				i|=0x80000000;
			else
				i&=0x7fffffff;
			// A nullable integer takes 5 bytes: 0x80 followed by the value in big-endian order.
			// For example, 5 becomes 0x80000005 and -1 becomes 0x7FFFFFFF, so -1 sorts below 5.
			if(nullAllowed){
				_return=new byte[5];
				_return[0]=(byte)0x80;
				ByteCodec.writeIntBE(i,_return,1,4);
				return _return;
			}
			return ByteCodec.intToBytes(i);
		}
		case -4:
		case -3:
		case -2:
		case -1:
		case 1:
		case 12:{
			_return=ValueConverter.toBytes(value, locale);
			// When the conversion returns null, a nullable column gets a single zero byte (a null
			// key) and a non-nullable one gets DEFAULT_BYTES.
			if(_return==null){
				if(nullAllowed)
					return new byte[1];
				_return=ByteConstants.DEFAULT_BYTES;
			}
			if(nullAllowed){
				// One byte of the length is kept back for the 0x80 prefix.
				_return=translateBytes(_return,defaultValue,fieldLength-1);
				byte[] _new=new byte[_return.length+1];
				_new[0]=(byte)0x80;
				ArrayUtils.copyInto(_return, _new,1);
				return _new;
			}
			return translateBytes(_return,defaultValue,fieldLength);
		}
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:{
			byte[] orginalData=DoubleCodec.encode(ValueConverter.toDouble(value, locale,null));
			// This mirrors the integer sign flip: a value whose top bit is clear gets that bit
			// set, and one whose top bit is set has every byte inverted.
			if((orginalData[0]&0x80)==0)
				orginalData[0]|=0x80;
			else
				for(int i=0;i<orginalData.length;i++)
					orginalData[i]^=0xff;
			if(nullAllowed){
				_return=new byte[9];
				_return[0]=(byte)0x80;
				ArrayUtils.copyInto(orginalData, _return,1);
				return _return;
			}
			return orginalData;
		}
		case 91:
		case 92:
		case 93:{
			long timestamp=DateUtil.toMillis((Date)ValueConverter.toDate(value, locale));
			// A timestamp of 0 is not packed. For code 93 the time of day is also packed: at 43200
			// seconds, scaled is 58240, whose last digit (0) is not above 7, so rounded is 5824.
			if(timestamp!=0){
				if(dataType==93){
					long seconds=timestamp%86400000L/1000L;
					long scaled=seconds*116480L/86399L;
					long rounded;
					if(scaled%10L>7L)
						rounded=scaled/10L+1L;
					else
						rounded=scaled/10L;
					timestamp=(timestamp/86400000L<<31)+(4702495534168932352L+(seconds*24855L+rounded));
				}else{
					timestamp=(timestamp/86400000L<<31)+4702495534168932352L;
				}
			}
			long current;
			// A non-negative result gets its top bit set; a negative one is replaced by its
			// bitwise complement.
			if(timestamp>=0L)
				 current=(timestamp|0x8000000000000000L);
			else
				current=~timestamp;
			if(nullAllowed){
				_return=new byte[9];
				_return[0]=(byte)0x80;
				ByteCodec.writeLongBE(current,_return,1,8);
				return _return;
			}
			return ByteCodec.longToBytes(current);
		}
		case 1112:{
			// A Money value supplies its own long; any other value is converted. For example, -3
			// becomes 0x7FFFFFFFFFFFFFFD, which sorts below any non-negative value.
			long l=value instanceof Money?((Money)value).getValue():ValueConverter.toLong(value, locale);
			long current;
			if(l>=0L)
				current=l|0x8000000000000000L;
			else
				current=l&0x7fffffffffffffffL;
			if(nullAllowed){
				_return=new byte[9];
				_return[0]=(byte)0x80;
				ByteCodec.writeLongBE(current,_return,1,8);
				return _return;
			}
			return ByteCodec.longToBytes(current);
		}
		default:
			throw SQLState.SQLException("Failed to transfer class "+value.getClass().getName()+": "+value+" to byte[] because data type is "+dataType+".", 139264);
		
		}
		 
	 }

	/**
	 * A null translator returns buff unchanged. A byte[] table rewrites buff in place, leaving
	 * trailing spaces alone. A byte[][] table returns twice the length: the first-column byte of
	 * every input byte, then the second-column byte of every input byte, trailing spaces included.
	 * Any other translator, such as Boolean.TRUE, goes to KeyTranslator with minLength.
	 */
	private static byte[] translateBytes(byte[] buff,Object translator,int minLength){
		if(translator==null)
			return buff;
		int i=buff.length-1;
		    // skip trailing spaces
		    for(;i>=0&&buff[i]==(byte)0x20;i--){
		    }
		    byte[] _return;
			if(translator instanceof byte[]){
				byte[] map=(byte[])translator;
			    while(i>=0){
			    	buff[i]=map[0xff&buff[i]];
			    	i--;
			    }
			    return buff;
			}else if(translator instanceof byte[][]){
				byte[][] map=(byte[][])translator;
				_return=new byte[buff.length<<1];
				int offset=0;
				for(int j=0;j<buff.length;j++){
					_return[offset++]=map[0xff&buff[j]][0];
				}
				for(int j=0;j<buff.length;j++){
					_return[offset++]=map[0xff&buff[j]][1];
				}
				return _return;
				}
			return KeyTranslator.translate(buff,minLength);
	}
	/**
	 * Reverses translateBytes by linear search. A byte with no match in the table becomes 0, and
	 * the result is cut at its first zero byte. For byte[][] tables an odd last byte is ignored,
	 * because half is rounded down.
	 */
	protected static byte[] reverseTranslate(byte[] origin,Object translator)
	{
		if(translator==null)
			return ByteArrays.trimAt(origin,(byte) 0);
		byte[] _return;
		if(translator instanceof byte[]){
            _return=new byte[origin.length];
			byte[] map=(byte[])translator;	    
		     for(int i=0;i<origin.length;i++){
		    	 for(int j=0;j<map.length;j++){
		    		 if(origin[i]==map[j]){
				    		_return[i]=(byte)j;
				    		break;
				    	 }
		    	 }
		     }
		     return ByteArrays.trimAt(_return,(byte) 0);
		}else if(translator instanceof byte[][]){
			byte[][] map=(byte[][])translator;
			int half=origin.length>>1;
			_return=new byte[half];
			for(int i=0;i<half;i++){
				for(int j=0;j<map.length;j++){
					if(map[j]!=null&&map[j][0]==origin[i]&&map[j][1]==origin[half+i]){
						_return[i]=(byte)j;
						break;
					}
				}
			}
			return ByteArrays.trimAt(_return,(byte) 0);
		}		
		return KeyTranslator.restore(origin);
	}
	
}
