/*
 * Wraps a sequenced payload with a type and flags, and serializes a message into a SerialBuffer
 * with its total length written first.
 */
package com.dorlafen.connection;

import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.ValueCodec;

import java.sql.SQLException;

/**
 * <b> 消息包装 </b>
 */
public class Message
{

	public static final byte	TYPE_SIMPLE	= 1;
	public static final byte	TYPE_EXTENDED	= 2;	

	public byte					type		= TYPE_SIMPLE;

	public int					sequence;

	public Object				payload;

	public int					flags;

	public Message(int sequence, Object payload)
	{
		this.sequence = sequence;
		this.payload = payload;
	}

	public static void writeMessage(byte[] data, int flags, int sequence, Object payload, SerialBuffer buffer, ValueCodec vc)
	{
		// Layout: a 4-byte total length, one byte holding data.length, data, flags, sequence, then
		// the payload.
		buffer.reset();
		buffer.setSize(4);
		buffer.appendByte((byte) data.length);
		buffer.write(data);
		buffer.appendInt(flags);
		buffer.appendInt(sequence);
		int start = buffer.size();
		try
		{
			buffer.writeObject(payload, vc);
		}
		catch (SQLException e)
		{
			// The partial payload is cut back to start and the SQLException itself is written
			// instead; if that also fails, only the header remains.
			try
			{
				buffer.setSize(start);
				buffer.writeObject(e, vc);
			}
			catch (SQLException ignored)
			{
			}
		}
		//在开头写入消息总长度
		buffer.putIntAt(0, buffer.size());
	}

}
