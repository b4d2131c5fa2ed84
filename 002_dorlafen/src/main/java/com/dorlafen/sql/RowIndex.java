package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
* map key to row id
*/

class RowIndex extends IndexBase{

	protected Object getSource(){
		return source;
	}


	/**
	* encode key values
	*/
	private byte[] encodeKey(Object keys,String charset) throws SQLException{
		// An Object[] source holds one type per column, and key parts are encoded in column order
		// and concatenated. A non-array key writes nothing.
		if (source instanceof Object[]){
			Object[] types=(Object[])source;
			com.dorlafen.global.PacketOutputStream buffer= new com.dorlafen.global.PacketOutputStream();
			if (keys instanceof Object[]){
				Object[] eks = (Object[])keys;
				for(int n=0;n<types.length;n++)
					buffer.write(com.dorlafen.global.ValueConverter.encode(com.dorlafen.sql.common.TypeMapper.mapType(types[n]),eks[n],charset));
			}
			return  buffer.toByteArray();
		}
		return com.dorlafen.global.ValueConverter.encode(getType(),keys,charset);
	}

	// range index
	public byte[][] toKeyBytes(Object keys,String charset) throws SQLException{
		// An equality lookup uses the same bytes as both start key and end key.
		byte[] sk=encodeKey(keys,charset);
		return new byte[][]{sk,sk};
	}

	/**
	 * After clearing, open is false, so checkUnique and updateKey do nothing.
	 */
	protected synchronized void clearIndex(){
		if (open){
			open=false;
			index.clear();
		}
	}
	protected synchronized void checkUnique(Object key,int offset,String charset) throws SQLException{
		// Integer.MIN_VALUE from put means the key was absent. Any other value means a duplicate.
		if (open && index.put(encodeKey(key,charset),offset)!= Integer.MIN_VALUE ) throw SQLState.SQLException("Failed to insert duplicate key",143360);
	}
	protected synchronized void updateKey(Object newKey,int offset,String charset) throws SQLException{
		if (open){
			byte[] sks=encodeKey(newKey,charset);
			int old=index.find(sks);
			// key absent or present with another row id
			if (old!=offset){
				index.put(sks,offset);
			}
		}
	}


	/**
	* create index
	* @param source column references
	*/
	protected RowIndex(Object source){
		this.source=source;
		index = new com.dorlafen.global.FlagList(32);
	}


	/**
	* select matched values
	* @param map result map
	* @param ke scan expression
	* @param keys keys
	*/
	protected synchronized void collectRowIds(com.dorlafen.global.KeyVisitor map,com.dorlafen.expr.Expression  ke,Object[] keys,int c) throws SQLException{
		switch(ke.operator){
			case 30:
			case 37:
			case 95:{
				int old=index.lookup(keys[0]);
				if (old!=Integer.MIN_VALUE)	map.visit(old);
				break;
			}
			case 36:{
				// Operator 36 visits every row id except the one mapped to keys[0].
				int exclude=index.lookup(keys[0]);
				int[]values = index.values();
				if (exclude!=Integer.MIN_VALUE){
					for(int n=0;n<values.length;n++) if ( values[n]!=exclude) map.visit(values[n]);
				}else 
					for(int n=0;n<values.length;n++) map.visit(values[n]);
				break;
			}
			case 40:
				// Keys come as start/end pairs, and only the even slots are looked up.
				for(int n=0;n<keys.length;n+=2){
					// in expression
					int old=index.lookup(keys[n]);
					if (old!=Integer.MIN_VALUE)	map.visit(old);
				}
				break;
			default:
				break;
		}
	}


	/**
	* get rowid by value
	* @param key key value
	* @param charset character set
	* @return row id, 0 if not found
	*/
	protected synchronized int findRowId(Object key,String charset) throws SQLException{
		int rp=index.lookup(encodeKey(key,charset));
		// A miss returns 0, so a row id of 0 cannot be told apart from a missing key.
		return rp==Integer.MIN_VALUE ? 0 : rp;
	}

	// source
	private Object source;


	// row key map
	private com.dorlafen.global.FlagList index;
}
