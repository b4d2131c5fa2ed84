/*
 * Represents one filter condition on a column and supports evaluating it, building a text key for
 * it, rewriting comparisons on decimal columns into bounded ranges, and locating a byte value
 * within a sorted array of keys. getValue ANDs sub-conditions for the range, composite and all
 * kinds, and defers to Expression for every other kind. rewrite changes the condition's opCode and
 * right operand in place, so it has to run before the condition is keyed or searched under its new
 * opcode. searchBytes and searchRange return bit flags, and for most operator codes the flag for
 * each sort direction comes from seekAscending or seekDescending.
 */
package com.dorlafen.sql;

import java.math.BigDecimal;
import java.sql.SQLException;

import com.dorlafen.expr.ColumnReference;
import com.dorlafen.expr.ExprUtil;
import com.dorlafen.expr.Expression;
import com.dorlafen.expr.IParameter;
import com.dorlafen.global.ByteArrays;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.Handle;

public class FilterCondition
	extends
	Expression
{
	/**
	 * For KIND_RANGE, KIND_COMPOSITE and KIND_ALL the left operand must be an Object[] of
	 * sub-expressions; each one is evaluated and converted to boolean, the first false ends the
	 * loop with FALSE, and an empty array yields TRUE.
	 */
	public Object getValue(int charCode, String str) throws SQLException{
		switch(operator)
		{
			case KIND_RANGE:
			case KIND_COMPOSITE:
			case KIND_ALL:
				Object[] arr = (Object[])leftOperand;
				for(int i=0;i<arr.length;i++)
				if(!ValueConverter.toBoolean(ExprUtil.evaluate(arr[i],charCode,str)))return Boolean.FALSE;
				return Boolean.TRUE;
			default:return super.getValue(charCode, str);
		}
	}

	public FilterCondition(int operator
		, int opCode
													       , Object leftOperand
													       , Object rightOperand
													       , String columnName
													       , int seed)
	{
		super(opCode, leftOperand, rightOperand);
		this.operator = operator;
		this.columnName = columnName;
		this.evaluated = false;
	}
	/**
	 * 取排除标志
	 */
	public boolean negated = false;
	/**
	 * 是否已取值
	 */
	public boolean evaluated;

	/**
	 * Kinds stored in operator; getValue and appendTo give special handling only to the last
	 * three, and every other value takes their default branches.
	 */
	public final static int KIND_SIMPLE = 0;
	public final static int KIND_RANGE = 1;
	public final static int KIND_COMPOSITE = 2;
	public final static int KIND_ALL = 3;
	/**
	 * 运算类型
	 */
	public int operator;
	/**
	 * 列名称字符串
	 */
	public String columnName;
	/**
	 * 括号用开始字符
	 */
	public int prefixChar;
	/**
	 * 括号用结束字符
	 */
	public int closeChar = ']';
	/**
	 * 返回i的字串
	 */
	public static StringBuffer appendTo(FilterCondition cond,Object i)
	{
		StringBuffer sb = new StringBuffer(64);
		// A prefixChar of 0 writes no prefix; otherwise, for example, '[' puts "[&" before the
		// body.
		if(cond.prefixChar != 0)
		{
			sb.append( (char)cond.prefixChar);
			sb.append('&');
		}
		switch(cond.operator)
		{
			// Here i must be a ParamBatch or the cast fails; it appends its own keys after the
			// column name.
			case KIND_RANGE:
			case KIND_COMPOSITE:
				sb.append(cond.columnName);
				((ParamBatch)i).appendKeys(sb);
				break;
			case KIND_ALL:
				sb.append( (char)cond.opCode);
				sb.append(cond.columnName);
				sb.append('&');
				ExprUtil.appendValue(sb,i);
				break;
			default:
				switch(cond.opCode)
				{
					// opCode 38 writes the whole condition as the value, 98 writes only the
					// operator character and the column, and any other opCode adds '&' and the
					// value i.
					case 38:
						ExprUtil.appendValue(sb,cond);
						break;
					case 98:
						sb.append( (char)cond.opCode);
						ExprUtil.appendValue(sb,cond.columnName);
						break;
					default:
						sb.append( (char)cond.opCode);
						ExprUtil.appendValue(sb,cond.columnName);
						sb.append('&');
						ExprUtil.appendValue(sb,i);
				}
				break;
		}
		return sb;
	}

	/**
	 * Flags returned by the seek and search methods; the value 9 used below is BIT_1 combined with
	 * BIT_8.
	 */
	public final static int BIT_1 = 1, BIT_2 = 2, BIT_4 = 4, BIT_8 = 8;

	/**
	 * 获取升序时限定方向位
	 */
	public final static int seekAscending(int compareCode, int charCode)
	{
		// Maps a comparison result and an operator code to flags, and codes other than 30 and 32
		// to 37 give 0; for code 34, a result of 0 gives 9, a positive result gives BIT_1 and a
		// negative one gives BIT_4, while code 30 treats Integer.MAX_VALUE like 0.
		switch(charCode)
		{
			case 30:
				return compareCode==0||compareCode==Integer.MAX_VALUE?BIT_1:compareCode>0?BIT_2:BIT_4;
			case 32:
				return compareCode>0?BIT_1:BIT_4;
			case 33:
				return compareCode<0?BIT_1:BIT_2;
			case 34:
				return compareCode>0?BIT_1:(compareCode==0?9:BIT_4);
			case 35:
				return compareCode<0?BIT_1:(compareCode==0?9:BIT_2);
			case 36:
				return compareCode!=0?BIT_1:0;
			case 37:
				return compareCode==0?BIT_1:compareCode>0?BIT_2:BIT_4;
			default:
				return 0;
		}
	}

	/**
	 * 获取降序时限定方向位
	 */
	public final static int seekDescending(int compareCode, int charCode)
	{
		// Same table as seekAscending with BIT_2 and BIT_4 swapped wherever a direction is chosen;
		// for example, code 32 with a negative result gives BIT_2 here but BIT_4 ascending.
		switch(charCode)
		{
			case 30:
				return compareCode==0||compareCode==Integer.MAX_VALUE?BIT_1:compareCode>0?BIT_4:BIT_2;
			case 32:
				return compareCode>0?BIT_1:BIT_2;
			case 33:
				return compareCode<0?BIT_1:BIT_4;
			case 34:
				return compareCode>0?BIT_1:(compareCode==0?9:BIT_2);
			case 35:
				return compareCode<0?BIT_1:(compareCode==0?9:BIT_4);
			case 36:
				return compareCode!=0?BIT_1:0;
			case 37:
				return compareCode==0?BIT_1:compareCode>0?BIT_4:BIT_2;
			default:
				return 0;
		}
	}

	private static BigDecimal buildFraction(int slotOffset, int fraction)
	{
		// Builds the text 0. followed by fraction-1 zeros and then slotOffset; slotOffset 5 with
		// fraction 3 gives 0.005, and a fraction of 0 or 1 gives 0.5.
		StringBuffer sb = new StringBuffer(fraction + 2);
		sb.append('0');
		sb.append('.');
		for(int i = 1; i < fraction; i++)
			sb.append('0');
		sb.append(slotOffset + "");
		return new BigDecimal(sb.toString());
	}
	/**
	 * 转换查询条件
	 * @param cond FilterCondition
	 * @return Object
	 */
	protected final static Object rewrite(FilterCondition cond,Object value,int pivot,String group)
	throws
	SQLException
	{
		// Only a left operand that is a ColumnReference whose column is a Handle qualifies;
		// otherwise handle stays null, the instanceof test fails and value is returned unchanged.
		Handle handle=null;
		if(cond.leftOperand instanceof ColumnReference)
			if(((ColumnReference)cond.leftOperand).getColumn() instanceof Handle)
			handle=(Handle)((ColumnReference)cond.leftOperand).getColumn();

		if(handle instanceof Handle)
		{
			// Applies only to data type 8 with decimals; f is 5 times ten to the minus decimals,
			// for example 0.05 for two decimals.
			if(handle.getDataType() == 8 && handle.getDecimals() > 0)
			{
				BigDecimal f;
				switch(cond.opCode)
				{
					// Opcodes 30 and 37 become 41 with a two-element bound pair built with
					// operations 23 and 22 and f; a parameter right operand gets unevaluated
					// Expressions over the parameter instead of the computed values.
					case 30:
					case 37:
						f = buildFraction(5, handle.getDecimals());
						cond.opCode=41;
						value=new Object[]{ExprUtil.compute(23, value, f,pivot,group),
							ExprUtil.compute(22, value, f,pivot,group)};
						if(cond.rightOperand instanceof IParameter)
						{
							cond.rightOperand =
								new Object[]{new Expression(23, cond.rightOperand, f),
								new Expression(22, cond.rightOperand, f)};
						}else cond.rightOperand=value;
						break;
					// Opcodes 34 and 35 become 32 and 33, each with a single bound from operation
					// 23 or 22; any other opcode leaves cond unchanged.
					case 34:
						f = buildFraction(5, handle.getDecimals());
						cond.opCode=32;
						value=ExprUtil.compute(23, value, f,pivot,group);
						if(cond.rightOperand instanceof IParameter)
						{
							cond.rightOperand =
								new Expression(23, value, f);
						}else cond.rightOperand=value;
						break;
					case 35:
						f = buildFraction(5, handle.getDecimals());
						cond.opCode=33;
						value=ExprUtil.compute(22, value, f,pivot,group);
						if(cond.rightOperand instanceof IParameter)
						{
							cond.rightOperand =
								new Expression(22, value, f);
						}else cond.rightOperand=value;
						break;
				}
			}
		}
		return value;
	}

	/**
	 * 二分法查找二进制数据
	 */
	public final static int searchBytes(
		boolean descending,
		byte[] preValue, int bytesStart, int bytesEnd,
		byte[][] allValue,
		int charCode, Object opValue)throws
		SQLException
	{
		// Starts at the middle index of the whole array, so 5 keys give searchAt 2 and bounds 0 to
		// 4; with an empty array, any charCode except 98 reads allValue[0] and throws
		// ArrayIndexOutOfBoundsException.
		return searchRange( descending,preValue, bytesStart, bytesEnd,allValue,charCode,opValue,
			(allValue.length - 1) / 2, 0, allValue.length-1);
	}

	/**
	 * 范围匹配
	 */
	private final static int searchRange(
		boolean descending,
		byte[] preValue, int bytesStart, int bytesEnd,
		byte[][] allValue,
		int charCode, Object opValue,
		int searchAt, int leftPos, int rightPos)
	throws
	SQLException
	{
		// charCode 98 counts as a match without any comparison.
		if(charCode==98)return BIT_1;

		int compareResult = ArrayUtils.compare(
			preValue, bytesStart, bytesEnd, allValue[searchAt]);
		switch(charCode)
		{
			// On an equal or Integer.MAX_VALUE result, the byte slice is decoded and checked with
			// Expression.matches against opValue after a single nested Object[] is unwrapped; any
			// other result gives a direction flag.
			case 38:
				if(compareResult == 0 || compareResult == Integer.MAX_VALUE)
				{
					if(((Object[])opValue).length==1&&((Object[])opValue)[0] instanceof Object[])opValue=((Object[])opValue)[0];
					//取当前值检查
					Boolean result=Expression.matches(ByteArrays.decode(preValue, bytesStart, bytesEnd),
						(Object[])opValue,
						32, null);
					return result instanceof Boolean&&result?BIT_1:0;
				}
				else
					return compareResult > 0 ?
						descending ? BIT_4 : BIT_2 :
						descending ? BIT_2 : BIT_4;
			// Binary search: with 5 keys and a match at index 3, searchAt 2 compares greater,
			// leftPos becomes 3, and newSearchAt 3 compares equal and returns BIT_1; if the range
			// collapses without a match, a direction flag is returned only when the search stopped
			// at the last or first key, and 0 otherwise.
			case 40:
			{
				// 二分查找
				if(compareResult == 0)
					return BIT_1;
				if(compareResult > 0)
					leftPos = searchAt + 1;
				else
					rightPos = searchAt - 1;

				int newSearchAt = (leftPos + rightPos) / 2;

				if(leftPos <= rightPos && newSearchAt != searchAt)
				{
					return searchRange(
						descending,
						preValue, bytesStart, bytesEnd,
						allValue,
						charCode, opValue,
						newSearchAt, leftPos, rightPos);
				}
				if(compareResult > 0)
				{
					if(searchAt >= allValue.length - 1)
						return descending ? BIT_4 : BIT_2;
					return 0;
				}
				if(searchAt <= 0)
					return descending ? BIT_2 : BIT_4;
				return 0;
			}
			// Scans forward from searchAt to rightPos while the value is not below the current
			// key; a smaller value before the end gives a direction flag, and at the last position
			// the result is BIT_1 if the value is at most that key.
			case 41:
				// 顺序逐项比较
				if(compareResult == 0)
					return BIT_1;
				if(searchAt < rightPos)
				{
					if(compareResult >= 0)
					{
						return searchRange(descending,preValue, bytesStart, bytesEnd,
							allValue,
							charCode, opValue,
							searchAt + 1, leftPos, rightPos);
					}
					return descending ? BIT_2 : BIT_4;
				}
				if(compareResult <= 0)
					return BIT_1;
				return descending ? BIT_4 : BIT_2;
			// Every other charCode maps the single comparison at searchAt through the seek table
			// for the current sort direction.
			default:
				return descending ?
					seekDescending(compareResult, charCode) :
					seekAscending(compareResult, charCode);
		}
	}
}
