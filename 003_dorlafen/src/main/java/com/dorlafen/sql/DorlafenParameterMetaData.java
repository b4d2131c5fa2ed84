/*
 * Builds JDBC parameter metadata for a compiled statement by walking its plan nodes and recording
 * one entry per parameter marker, then answers the ParameterMetaData queries from that array. The
 * constructor hands each top-level node to collectNodeParams, which dispatches on TableScanPlan,
 * InsertStatement, UpdatePlan or CompiledSelect and recurses into sub-plans and the owner's
 * resolved handles. Expressions inside them go to collectObjectParams, which unwraps operators,
 * lists and function calls and passes down a ColumnMeta taken from the surrounding column,
 * operator or function. Each marker lands in the slot given by its own zero-based index, so the
 * getters read entry position minus one after checkParameterIndex.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.aggregate.ConnectionState;
import com.dorlafen.expr.Expression;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.aggregate.ExpressionList;
import com.dorlafen.aggregate.TableMeta;
import com.dorlafen.aggregate.UnaryExpression;
import com.dorlafen.global.SQLState;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class DorlafenParameterMetaData
    implements ParameterMetaData {
  /**
   * One entry per parameter position: slot k holds the marker whose getIndex() is k, which the
   * JDBC getters reach as position k+1; a slot no marker was registered for stays null.
   */
  private ParameterMetaDataImpl[] params;

  /**
   * Creates the parameter metadata.
   *
   * @param nodes ExprNode[]
   * @param parameterCount int
   * @throws SQLException
   */
  public DorlafenParameterMetaData(ResourceGuard[] nodes, int parameterCount) throws
      SQLException {
    // Filled through this local array and stored in the field only after the count check passes;
    // with parameterCount 0 it is a zero-length array and nodes is never read.
    ParameterMetaDataImpl[] params = new ParameterMetaDataImpl[parameterCount];

    if (parameterCount > 0) { //has parameters.
      int parmIndex = 0;
      for (int i = 0; i < nodes.length; i++) {

        // Slots are chosen by each marker's own index, not by walk order, so visiting the nodes in
        // another order fills the same slots; the sum counts registrations, so a marker reached
        // twice counts twice.
        int m = collectNodeParams(params, nodes[i]);
        parmIndex += m;

      }

      // Example: parameterCount 3 with only two markers reached through the nodes gives parmIndex
      // 2 and the constructor throws; a total above parameterCount is not rejected here.
      if (parmIndex < parameterCount) {
        throw SQLState.SQLException(
            "Inner error for getting ParameterMetaData",
            393216);
      }
    }

    this.params = params;

  }

  /**
   * Positions are one-based as in JDBC: with three parameters, 1 to 3 pass, while 0, negative
   * values and 4 throw; every getter except getParameterCount calls this first.
   */
  void checkParameterIndex(int index) throws SQLException {

    if (index > 0 && index <= params.length) {
      return;
    }

    throw SQLState.SQLException("ParameterIndex is from 1 to " + params.length +
                                ", but you have used " +
                                index,
                                139299);

  }

  /**
   * Retrieves the designated parameter's name.
   *
   * @param parm int
   * @return String
   * @throws SQLException
   */
  public String getParameterName(int parm) throws SQLException {
    checkParameterIndex(parm);

    // Set at registration to the identifier's name for a named marker, otherwise to "?".
    return params[parm - 1].paramName;

  }

  /**
   * Retrieves the number of parameters in the PreparedStatement object for
   * which
   * this ParameterMetaData object contains information.
   *
   * @return int
   * @throws SQLException
   */
  public int getParameterCount() throws SQLException {
    return params.length;
  }

  /**
   * Retrieves whether null values are allowed in the designated parameter.
   *
   * @param parm int
   * @return int
   * @throws SQLException
   */
  public int isNullable(int parm) throws SQLException {
    checkParameterIndex(parm);

    // Every parameter is reported nullable; no per-parameter nullability is recorded.
    return ParameterMetaData.parameterNullable;
  }

  /**
   * Retrieves whether values for the designated parameter can be signed
   * numbers.
   *
   * @param parm int
   * @return boolean
   * @throws SQLException
   */
  public boolean isSigned(int parm) throws SQLException {
    checkParameterIndex(parm);

    // Signedness comes only from whether JdbcTypes counts the recorded SQL type as numeric.
    return JdbcTypes.isNumericType(params[parm - 1].sqlType);
  }

  /**
   * Retrieves the designated parameter's number of decimal digits.
   *
   * @param parm int
   * @return int
   * @throws SQLException
   */
  public int getPrecision(int parm) throws SQLException {
    checkParameterIndex(parm);

    // Precision here and scale below are delegated to JdbcTypes with the SQL type and the
    // ColumnMeta, which is null when the marker got no type at registration.
    return JdbcTypes.getColumnPrecision(params[parm - 1].sqlType,
                                        params[parm - 1].typeInfo);

  }

  /**
   * Retrieves the designated parameter's number of digits to right of the
   * decimal point.
   *
   * @param parm int
   * @return int
   * @throws SQLException
   */
  public int getScale(int parm) throws SQLException {
    checkParameterIndex(parm);

    return JdbcTypes.getColumnScale(params[parm - 1].sqlType,
                                    params[parm - 1].typeInfo);

  }

  /**
   * Retrieves the designated parameter's SQL type.
   *
   * @param parm int
   * @return int
   * @throws SQLException
   */
  public int getParameterType(int parm) throws SQLException {
    checkParameterIndex(parm);

    // A recorded type of -80298029 is reported as Types.JAVA_OBJECT; it is the same value that
    // typeInfoFor treats as no type inferred by JdbcTypes.getDataType.
    return params[parm - 1].sqlType == -80298029 ?
        Types.JAVA_OBJECT : params[parm - 1].sqlType;
  }

  /**
   * Retrieves the designated parameter's database-specific type name.
   *
   * @param parm int
   * @return String
   * @throws SQLException
   */
  public String getParameterTypeName(int parm) throws SQLException {
    checkParameterIndex(parm);

    // Without a ColumnMeta the name is derived from getParameterType, so the -80298029 mapping
    // also applies; with one, the ColumnMeta's own SQL type name is used.
    return params[parm - 1].typeInfo == null ?
        Column.typeNameOf(getParameterType(parm)) :
        params[parm - 1].typeInfo.getSqlTypeName();
  }

  /**
   * Retrieves the fully-qualified name of the Java class whose instances
   * should be passed to the method PreparedStatement.setObject.
   *
   * @param parm int
   * @return String
   * @throws SQLException
   */
  public String getParameterClassName(int parm) throws SQLException {
    checkParameterIndex(parm);

    // The ColumnMeta's type name takes precedence over the class looked up for the JDBC type; for
    // the insert statistics parameter that ColumnMeta was given the type name java.sql.ResultSet.
    return params[parm - 1].typeInfo == null ?
        JdbcTypes.getClassName(getParameterType(parm)) :
        params[parm - 1].typeInfo.getTypeName();
  }

  /**
   * Retrieves the designated parameter's mode.
   *
   * @param parm int
   * @return int
   * @throws SQLException
   */
  public int getParameterMode(int parm) throws SQLException {
    checkParameterIndex(parm);

    // No code in this class assigns mode, so this returns the value the ParameterMetaDataImpl was
    // created with.
    return params[parm - 1].mode;

  }

  /**
   * Get ParameterMetaData from ExprNode.
   *
   * @param registry ParameterMetaDataImpl[]
   * @param node ExprNode
   * @return int
   */
  protected final static int collectNodeParams(
      ParameterMetaDataImpl[] registry, ResourceGuard node) {

    // Counts the markers registered under this node and everything it reaches; after the
    // kind-specific branch, every node also walks the handles of its owner.
    int parmCount = 0;
    ColumnMeta cts = null;

    //for several kinds of ExprNode...
    if (node instanceof TableScanPlan) {
      // A table scan (DELETE) contributes only the conditions of its scan here, typed BIT as an
      // CompiledSelect's. Its own context handles are still walked at the end.
      parmCount += collectListParams(registry, ( (TableScanPlan)
                                     node).columnMap);
    }

    else {

      Object list;
      //for CachedRows
      if (node instanceof InsertStatement) {

        InsertStatement cachedRows = (InsertStatement) node;
        // Only the first row of values is inspected; value i is typed by the ColumnMeta that
        // resources[0] of the context looks up for columns[i], so rows[0] must not be longer than
        // columns.
        for (int i = 0; i < ( (InsertStatement) node).rows[0].length; i++) {
          list = ( (InsertStatement) node).rows[0][i];

          parmCount += collectObjectParams(registry, list,
                              ( (InsertStatement) node).context.resources[0].lookup( ( (InsertStatement)
              node).columns[i]));
        }

        // A cursor sub-plan takes precedence; statistics is examined only when cursor is null, and
        // then as a single JAVA_OBJECT parameter.
        if (cachedRows.cursor != null) {
          parmCount += collectNodeParams(registry, cachedRows.cursor);
        }

        else if (cachedRows.statistics != null) {

          list = cachedRows.statistics;
          ColumnMeta paramType = new ColumnMeta();
          paramType.setType(Types.JAVA_OBJECT);
          paramType.setTypeName("java.sql.ResultSet");

          parmCount += collectObjectParams(registry, list, paramType);
        }

      }

      //for UpdatePlan
      else if (node instanceof UpdatePlan) {

        UpdatePlan up = (UpdatePlan) node;
        // keys is either a flat Column array, pairing values[i] with columns[i], or an array of
        // column groups for row-valued assignments; the runtime type of keys decides which.
        if (up.keys instanceof Column[]) { //for single column
          Column[] columns = (Column[]) up.keys;
          for (int i = 0; i < up.values.length; i++) {
            list = up.values[i];

            parmCount += collectObjectParams(registry, list,
                                ( (UpdatePlan) node).context.resources[0].lookup(
                columns[i]));
          }
        }

        else { //for multiple columns

          Column[][] columns = (Column[][]) up.keys;
          for (int i = 0; i < up.values.length; i++) {

            for (int j = 0; j < columns[i].length; j++) {

              cts = up.context.resources[0].lookup(columns[i][j]);

              Object parmKey;

              parmKey = up.values[i];
              // A group's value is split only when the group has two or more columns and the value
              // is an array of the same length, element j typed by column j; a one-column group, a
              // non-array value or a length mismatch registers nothing. Example: group (a, b) with
              // value {?, ?} registers two markers typed as a and b.
              if (columns[i].length > 1 && parmKey instanceof Object[]) { //key array
                Object[] keyList = (Object[]) parmKey;
                if (keyList.length == columns[i].length) {
                  parmCount += collectObjectParams(registry, keyList[j], cts);
                }
              }

            }
          }
        }

        // The WHERE plan is walked in every update, after all SET values, and is cast straight to
        // ResourceGuard.
        list = up.where;
        parmCount += collectNodeParams(registry, (ResourceGuard) list);

      }

      else {
        //other kind of ExprNode

        //for CompiledSelect
        if (node instanceof CompiledSelect) {

          CompiledSelect in2node = (CompiledSelect) node;
          // The context must be a SelectPlan. objectParams must be non-null and is typed
          // JAVA_OBJECT; bitParams may be null and is typed BIT.
          SelectPlan ctx = (SelectPlan) ( (ResourceGuard) in2node).owner;

          ColumnMeta paramType = new ColumnMeta();
          paramType.setType(Types.JAVA_OBJECT);
          // Every objectParams entry shares this one ColumnMeta, as every bitParams entry shares
          // bitType, so a change to one marker's typeInfo shows on the others.
          for (int i = 0; i < ctx.objectParams.length; i++) {
            list = ctx.objectParams[i];
            parmCount += collectObjectParams(registry, list, paramType);
          }

          if (ctx.bitParams != null) {
            ColumnMeta bitType = new ColumnMeta();
            bitType.setType(Types.BIT);
            for (int i = 0; i < ctx.bitParams.length; i++) {
              list = ctx.bitParams[i];
              parmCount += collectObjectParams(registry, list, bitType);
            }
          }

          // Key-descriptor conditions go through collectListParams and are typed BIT; the children
          // sub-plans are then walked in array order.
          list = in2node.keyDescriptor;
          parmCount += collectListParams(registry, (RowDescriptor) list);

          if (in2node.children != null) {
            for (int i = 0; i < in2node.children.length; i++) {
              list = in2node.children[i];
              parmCount += collectNodeParams(registry, (ResourceGuard) list);
            }
          }

        }

      } //end of else

    }

    // Runs for every node kind, including one that matched no branch above, so markers in resolved
    // handles are still counted; node.owner must be non-null.
    ResourceHolder context = node.owner;
    if (context.handles != null) {
      for (int i = 0; i < context.handles.length; i++) {
        parmCount += collectNodeParams(registry, (ResourceGuard) context.handles[i].resolved);
      }
    }

    return parmCount;

  }

  /**
   * Registers the markers in a RowDescriptor's conditions, all sharing one BIT ColumnMeta; a null
   * descriptor or null conditions array contributes 0.
   */
  protected final static int collectListParams(
      ParameterMetaDataImpl[] registry, RowDescriptor list) {
    int parmCount = 0;

    if (list != null && list.conditions != null) {
      ColumnMeta cts = new ColumnMeta();
      cts.setType(Types.BIT);

      for (int i = 0; i < list.conditions.length; i++) {
        Object obj = list.conditions[i];
        parmCount += collectObjectParams(registry, obj, cts);
      }
    }

    return parmCount;
  }

  /**
   * Returns the number of markers registered inside obj. Only ColumnReference and plain Object
   * arrays pass the caller's cts down unchanged; operator, list, function and TableMeta nodes
   * replace it with a type of their own, which may be null. A value that is neither an Expression
   * nor an Object array, such as a literal or null, counts 0.
   */
  protected final static int collectObjectParams(ParameterMetaDataImpl[] registry,
      Object obj, ColumnMeta cts

      ) {
    int initCount = 0;

    if (obj instanceof Expression) {
      if (obj instanceof ConnectionState) { //parm

        ConnectionState parm = (ConnectionState) obj;
        ParameterMetaDataImpl pt = new ParameterMetaDataImpl();
        pt.paramName = parm.getIdentifier() == null ? "?" :
            parm.getIdentifier().getName();

        // With a null cts the marker is still registered, but its sqlType and typeInfo keep their
        // initial values.
        if (cts != null) {
          pt.sqlType = cts.getType();
          pt.typeInfo = cts;
        }

        int ipos = parm.getIndex();

        // Stored at the marker's own index, so a marker reached again overwrites the earlier entry
        // with the type of the later context.
        registry[ipos] = pt;

        ++initCount;

      }

      else if (obj instanceof ColumnReference) {

        obj = ( (ColumnReference) obj).getExpression();
        initCount += collectObjectParams(registry, obj, cts);
      }

      else if (obj instanceof AggregateExpression) {

        AggregateExpression ae = (AggregateExpression) obj;
        // Each side is typed from the operator and the opposite side; for an operator code that
        // typeInfoForSqlType maps, both sides get the same fixed type, e.g. with operator 1053
        // both markers in "? op ?" become DOUBLE.
        initCount += collectObjectParams(registry, ae.left,
                                         typeInfoFor(ae.operator, ae.right));
        initCount += collectObjectParams(registry, ae.right,
                                         typeInfoFor(ae.operator, ae.left));

      }

      else if (obj instanceof UnaryExpression) {

        UnaryExpression cnd = (UnaryExpression) obj;
        // The operand's type comes only from the operator; for a code typeInfoForSqlType does not
        // map it is null, even if cts was set.
        ColumnMeta paramType = typeInfoForSqlType(cnd.operator);
        initCount += collectObjectParams(registry, cnd.operand, paramType);
      }

      else if (obj instanceof ExpressionList) {

        ExpressionList le = (ExpressionList) obj;
        // All items share one type derived from the list's operator.
        ColumnMeta paramType = typeInfoForSqlType(le.operator);

        Object[] param = le.items;
        for (int i = 0; i < param.length; i++) {
          obj = param[i];
          initCount += collectObjectParams(registry, obj, paramType);
        }

      }

      else if (obj instanceof TableMeta) {

        TableMeta ltm = (TableMeta) obj;
        Object[] messageParms = ltm.getValues();
        if (messageParms != null) {
          for (int i = 0; i < messageParms.length; i++) {
            obj = messageParms[i];
            ColumnMeta paramType = new ColumnMeta();
            // Value i is typed by types[i], so getTypes() must be at least as long as getValues().
            paramType.setType(ltm.getTypes()[i]);

            initCount += collectObjectParams(registry, obj, paramType);
          }
        }

      }

      else if (obj instanceof AggregateFunction) {

        AggregateFunction af = (AggregateFunction) obj;
        obj = af.getArg();
        ColumnMeta paramType = new ColumnMeta();
        // The argument is typed with the function's own SQL type.
        paramType.setType(af.getSqlType());

        initCount += collectObjectParams(registry, obj, paramType);
      }

      else if (obj instanceof FunctionCall) {

        FunctionCall fcall = (FunctionCall) obj;
        Object[] parms = fcall.getArguments();
        if (parms != null) {
          for (int i = 0; i < parms.length; i++) {
            obj = parms[i];

            ColumnMeta paramType = new
                ColumnMeta();
            // Argument i is typed by parameter type i, each in its own new ColumnMeta, so these
            // types are not shared.
            paramType.setType(fcall.getParameterTypes()[i]);
            initCount += collectObjectParams(registry, obj, paramType);
          }
        }
      }

    }

    else { //for array
      // Nested arrays are flattened recursively, every element inheriting cts.
      if (obj instanceof Object[]) {
        Object[] objects = (Object[]) obj;
        for (int i = 0; i < objects.length; i++) {
          initCount += collectObjectParams(registry, objects[i], cts);
        }
      }
    }

    return initCount;
  }

  /**
   * Inference from the other operand's value is tried only when the operator has no fixed type and
   * that operand is non-null; for the listed operator codes JdbcTypes.getDataType(obj) supplies
   * the type, and any other code yields null.
   */
  private final static ColumnMeta typeInfoFor(int type,
      final Object obj) {

    ColumnMeta cts;

    cts = typeInfoForSqlType(type);

    if (cts == null && obj != null) {
      switch (type) {
        case 1031:
        case 1032:
        case 1033:
        case 1034:
        case 1035:
        case 1036:
        case 1037:
        case 1051:
        case 1052:
        case 1078:
        case 1081:
        case 1082:
          int sqlType = JdbcTypes.getDataType(obj);
          // Example: if getDataType returns Types.INTEGER the marker is typed INTEGER; if it
          // returns -80298029, cts stays null and the marker gets no type.
          if (sqlType != -80298029) {
            cts = new ColumnMeta();
            cts.setType(sqlType);
          }
          break;
        default:
          break;
      }
    }

    return cts;
  }

  /**
   * Maps an operator code to a fixed JDBC type in a new ColumnMeta on each call; e.g. 1062 gives
   * VARCHAR.
   */
  private final static ColumnMeta typeInfoForSqlType(int type) {

    ColumnMeta cts = new ColumnMeta();
    switch (type) {

      case 1041:
      case 1042:
      case 1043:
        cts.setType(Types.BIT);
        break;

      case 1053:
      case 1057:
      case 1058:
        cts.setType(Types.DOUBLE);
        break;

      case 1061:
      case 1062:
      case 1071:
      case 1072:
        cts.setType(Types.VARCHAR);
        break;

      default:
        // Returning null rather than an untyped ColumnMeta is what lets typeInfoFor fall back to
        // inference.
        return null;
    }

    return cts;

  }

  // java.sql.Wrapper: this metadata wraps nothing else.
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // A null interface answers false rather than throwing.
    return iface != null && iface.isInstance(this);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (isWrapperFor(iface))
      return iface.cast(this);
    // Reached for a null interface as well as for any interface this class does not implement.
    throw SQLState.SQLException("Not a wrapper for " + iface, 393216);
  }
}
