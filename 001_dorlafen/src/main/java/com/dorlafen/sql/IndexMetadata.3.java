package com.dorlafen.sql;
import java.sql.SQLException;

import com.dorlafen.d.CostBuckets;
import com.dorlafen.storage.OpenOptions;
import com.dorlafen.g.ColumnExpression;
import com.dorlafen.g.ColumnMetrics;
import com.dorlafen.g.ColumnSource;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.BaseCache;
import com.dorlafen.global.IntList;
import com.dorlafen.global.NodeList;

public final class IndexMetadata {
private static final int PAIR_SIZE = 2;

/**
 * Reorders ctx.nodes by a computed priority and remaps every operator's node ids to match. Each
 * node starts at 600000000+i*200, so node 0 is 600000000 and node 1 is 600000200. With no
 * adjustments the original order is kept.
 */
private static void    reorderTables(QueryContext ctx,NodeList colInfo,NodeList distinctOperators,int mask) throws SQLException {	
	// Only QueryContext2 with at least two nodes is reordered. The cast at the end relies on this
	// check.
	if (ctx.nodes.length>1 && ctx instanceof QueryContext2) {
	AbstractSqlResource[] n=ctx.nodes;
	
	int[] pos=new int[n.length];
	for (int i=0;i<pos.length;i++) {	
		   pos[i]=600000000+i*200;
		   if (n[i] instanceof JoinTable) {
			  pos[i]-=80000;
		   }
		   else
		   if (n[i] instanceof TableSource) {
			   TableSource bm=(TableSource)n[i];
			   if (!bm.scan.indexed)
				  pos[i]-=200000000;
			   if (bm.scan.table.definition.key!=null) {
				  // The total of -300 is larger than the 200 spacing. A keyed node 3 (600000300)
				  // therefore gets a smaller value than an unkeyed node 2 (600000400).
				  pos[i]-=200;
				  pos[i]-=100;
			   }
		   }
		   else
		   if (n[i] instanceof FrameHolder) {
		   }
	}
	
	// Becomes true once any operator spans more than one node. Only then are free and s allocated.
	boolean trust=false;
	BaseCache joins=null;
	for (int i=0;i<distinctOperators.size();i++) {
		PairArrays d=(PairArrays)distinctOperators.get(i);
		if (d.indexes==null) continue;
		int index=0;
		// a leading -2147483546 marks a join entry and is skipped
		if (d.ids[index]==-2147483546) index=1;		
		if (d.ids[index]>=0!=false && index!=d.ids.length-1) {
			trust=true;			
			if (d.ids.length-index==2 && d.values.length==2 && d.indexes[0].length==1 && d.indexes[1].length==1 && colInfo.get(i) instanceof ColumnSource && ((ColumnSource)colInfo.get(i)).opcode==1036 && !(colInfo.get(i) instanceof CallEntry && ((CallEntry)colInfo.get(i)).rightOperand instanceof ResultValues)) {
	             if (joins==null)
					joins=new BaseCache(10,true);
				 IntList o=(IntList)joins.get(d.names[0]);
				 IntList existing2=(IntList)joins.get(d.names[1]);
				 IntList existing=null;
				 // Merges the equivalence groups of both names. Every name in a group maps to the
				 // same IntList.
				 if (o==existing2) {
					 if (o==null) {
						 existing=new IntList();
						 joins.put(d.names[0],existing);
						 joins.put(d.names[1],existing);
					 }
					 else
						 existing=o;
				 }
				 else {
					 if (existing2==null) {
						 existing=o;
						 joins.put(d.names[1],existing);
					 }
					 else {
						 existing=existing2;
						 joins.put(d.names[0],existing);						
						 if (o!=null) {
							existing.addAll(o);
							Object[] a=joins.keys();
							for (int j=0;j<a.length;j++)
								if (joins.get(a[j])==o)
									joins.put(a[j],existing);
						 }
					 }						 
				 }
				 existing.add(i);
			}
		}
	}
	
	if (joins!=null)
	for (int i=0;i<distinctOperators.size();i++) {
		PairArrays d=(PairArrays)distinctOperators.get(i);
		if (d.indexes==null) continue;
		int index=0;
		if (d.ids[index]==-2147483546) index=1;		
		// Picks single-node operators with the same opcode test whose one side resolves to a node
		// (index >= 0) and whose other side does not.
		if (d.ids[index]>=0!=false && index==d.ids.length-1 && d.values.length==2 && d.indexes[0].length==1 && d.indexes[1].length==1 && (d.indexes[0][0]>=0 && d.indexes[1][0]<0 || d.indexes[0][0]<0 && d.indexes[1][0]>=0) && colInfo.get(i) instanceof ColumnSource && ((ColumnSource)colInfo.get(i)).opcode==1036 && !(colInfo.get(i) instanceof CallEntry && ((CallEntry)colInfo.get(i)).rightOperand instanceof ResultValues)) {
		   IntList existing=null;
		   Object v=null;
		   BaseCache a=new BaseCache(10,true);

		   if (d.indexes[0][0]>=0) {
			   // Only this name's key is removed. The other names in the group still map to the
			   // same list.
			   existing=(IntList)joins.remove(d.names[0]);
			   if (existing!=null) {
				   ColumnSource cs=(ColumnSource)colInfo.get(i);
				   v=cs.rightOperand;
				   a.put(d.names[0],cs);
			   }
		   }
		   else {
			   existing=(IntList)joins.remove(d.names[1]);
			   if (existing!=null) {
				   ColumnSource cs=(ColumnSource)colInfo.get(i);
				   v=cs.leftOperand;
				   a.put(d.names[1],cs);
			   }
		   }
		   if (existing!=null) {
    			 for (int j=0;j<existing.size();j++) {
    				 int p=existing.get(j);
    				 ColumnSource cs=(ColumnSource)colInfo.get(p);
    				 PairArrays ds=(PairArrays)distinctOperators.get(p);
    				 if (a.get(ds.names[0])!=null) {
    					 a.put(ds.names[1],cs);
    		    		 cs.leftOperand=v;
    				 }
    				 else
        			 if (a.get(ds.names[1])!=null) {
        				 a.put(ds.names[0],cs);
        				 cs.rightOperand=v;
       				 }
        			 else
        				continue;
    				 
    				 // The operator is rebuilt from the rewritten ColumnSource, and the scan
    				 // restarts. A name added to a just now can make an entry that was skipped
    				 // earlier match.
    				 distinctOperators.set(p,buildOperand(ctx,colInfo.get(p),resolveOperand(colInfo,p,ctx,32),mask));
    				 existing.removeAt(j);
 					 j=-1;
    				}
    			// An emptied group is dropped under every key that shares it, so it adds no cost
    			// later.
    			if (existing.size()==0) {
    				Object[] c=joins.keys();
    				for (int j=0;j<c.length;j++)
    					if (joins.get(c[j])==existing)
    						joins.remove(c[j]);
    			}				
				}
		}				 
	}				 
	
	// A[x] records that node x already received the +200000000 credit. accumulateCost adds that
	// credit only once per node.
	boolean[] A=new boolean[n.length];
	
	
	// free collects the operator indices already costed through a group, so the loop below does
	// not count them twice.
	IntList free=trust?new IntList():null;
	IntList[] s=trust?new IntList[n.length]:null;
	
	NodeList o=joins==null?null:new NodeList();
	IntList[] existing=null;
	if (joins!=null) {
		if (joins.size()>0) {
			Object[] keys=joins.keys();
			for (int i=0;i<keys.length;i++) {
				IntList key=(IntList)joins.get(keys[i]);
				if (o.indexOf(key)<0)
					 o.add(key);
			}
		}
		existing=new IntList[o.size()];
		for (int i=0;i<existing.length;i++) {
			 existing[i]=new IntList();
			 IntList key=(IntList)o.get(i);
			 // A2 limits the -50 for a node to once per group, however many conditions of the
			 // group touch it.
			 boolean[] A2=new boolean[n.length];
			 for (int j=0;j<key.size();j++) {
				 int m=key.get(j);
				 accumulateCost(pos,A,A2,s,colInfo,distinctOperators,m);
				 free.add(m);
			     PairArrays c=(PairArrays)distinctOperators.get(m);
			     for (int t=0;t<c.ids.length;t++)	
			    	 if (c.ids[t]>=0!=false && existing[i].indexOf(c.ids[t])<0)
			    		 existing[i].add(c.ids[t]);
			 }
			 for (int j=0;j<existing[i].size();j++) {
				 int m=existing[i].get(j);
				 if (s[m]==null)
					 s[m]=new IntList();
				 s[m].addAll(existing[i]);
			 }
		}
	}
	for (int i=0;i<distinctOperators.size();i++)
	if (free==null || free.indexOf(i)<0)
		accumulateCost(pos,A,null,s,colInfo,distinctOperators,i);
	
	if (s!=null)
	for (int i=0;i<n.length-1;i++) 
    	applyGroupPenalty(i,pos,s);	
		
	// Equal priorities fall into one bucket. When there are ties, pos is replaced by the distinct
	// values before sorting.
	CostBuckets  g=new CostBuckets(n.length);
	for (int i=0;i<n.length;i++) 
		g.add(pos[i],i);
	if (g.size()!=n.length) {
	    pos=g.toArray(); 
	}	
	ArrayUtil.sort(pos);
	int[] id=new int[n.length];
	boolean f=false;
    int j=0;
    for (int i=0;i<pos.length;i++) {
	  IntList list=g.groupOf(pos[i]);
	  for (int k=0;k<list.size();k++) {
		  // f stays false when every node keeps its index. In that case nothing is remapped.
		  if (list.get(k)!=j)
			  f=true;
		  id[list.get(k)]=j++;
	  }
	}
	
	QueryContext2 g1=(QueryContext2)ctx;
	if (f) {
		if (joins!=null) {
			 for (int i=0;i<existing.length;i++) {
				 // t is the group's node that has the smallest new position.
				 int t=-1;
				 for (int k=0;k<existing[i].size();k++) {
					 if (t<0 || id[t]>id[existing[i].get(k)])
						 t=existing[i].get(k);
				 }
				 IntList list=(IntList)o.get(i);

				 Object v=null;
				 for (int k=0;k<list.size();k++) {
					 int p=list.get(k);
					 PairArrays c=(PairArrays)distinctOperators.get(p);
					 if (ArrayUtil.indexOf(c.ids,t)>0) {
						 ColumnSource cs=(ColumnSource)colInfo.get(p);
						 if (c.indexes[0][0]==t) {
							 v=cs.leftOperand;
						 }
						 else
							 v=cs.rightOperand;
						 for (int j2=0;j2<c.ids.length;j2++)
							 if (c.ids[j2]>=0)
								 existing[i].removeValue(c.ids[j2]);
						 list.removeAt(k);
						 k--;
					 }
				 }
				 if (v!=null) {
					 for (int k=0;k<list.size();k++) {
						 int p=list.get(k);
						 PairArrays c=(PairArrays)distinctOperators.get(p);
						 ColumnSource cs=(ColumnSource)colInfo.get(p);
						 if (!existing[i].contains(c.indexes[0][0]) || !existing[i].contains(c.indexes[1][0])) {
							 if (existing[i].contains(c.indexes[1][0])) {
								 cs.leftOperand=v;
								 existing[i].removeValue(c.indexes[1][0]);
						     } 
							 else {
								 cs.rightOperand=v;
								 existing[i].removeValue(c.indexes[0][0]);
							 }	    
							 distinctOperators.set(p,buildOperand(ctx,colInfo.get(p),resolveOperand(colInfo,p,ctx,32),mask));
							 list.removeAt(k);
							 k=-1;
						 }
					 }
				 }
			 }
		}	
		
		for (int i=0;i<distinctOperators.size();i++) {
			PairArrays pf=(PairArrays)distinctOperators.get(i);
			ArrayUtil.remapValues(pf.ids,id);
			// Remapping breaks the order, so the ids and nested indexes are sorted again.
			ArrayUtil.sort(pf.ids);
			ArrayUtil.remapNested(pf.indexes,id);
			ArrayUtil.sortNested(pf.indexes);
		}
		
		g1.plan.reduceActions(id);
		// A temporary array is needed because permuting in place would overwrite nodes that are
		// not yet moved.
		AbstractSqlResource[] n1=new AbstractSqlResource[n.length];
		for (int i=0;i<n.length;i++)	
			n1[id[i]]=g1.nodes[i];
		for (int i=0;i<n.length;i++)	
			g1.nodes[i]=n1[i];
	} 
	}
}

/**
 * Adjusts pos for the nodes operator j touches. With a2 set, the operator is part of a join group.
 */
private static void    accumulateCost(int[] pos,boolean[] A,boolean[] a2,IntList[] s,NodeList colInfo,NodeList distinctOperators,int j) {
	PairArrays c=(PairArrays)distinctOperators.get(j);
	if (c.indexes==null) return;
	int index=0;
	if (c.ids[index]==-2147483546) index=1;		
	if (c.ids[index]>=0!=false) {
		if (index==c.ids.length-1) {
			int f=c.ids[index];
			if (c.indexes.length==2 && ArrayUtil.indexOf(c.indexes[0],f)>=0 && ArrayUtil.indexOf(c.indexes[1],f)>=0) {
				pos[f]-=100;			
			}
			else {
				// Only the first side with sizes > 0 and bit 128 clear adds s2, because of the
				// break. Sides left at size 0 by buildOperand never count.
				pos[f]-=200;			    
				for (int j2=0;j2<c.names.length;j2++) 
					if (c.sizes[j2]>0 && (c.sizes[j2]&128)==0) {
					   int s2=10000;
					   if (colInfo.get(j) instanceof ColumnSource) {
						   switch (((ColumnSource)colInfo.get(j)).opcode) {
						     case 1036:
							 case 1037:
								 break;
							 case 1071:
								 s2=9000;
								 break;
							 case 1081:
								 s2=8000;
								 break;
							 default:
								 s2=5000;	 	 
						   }
					   }
					   // Only the first matching flag counts, checked in the order 4, 2, 8. For
					   // example, opcode 1071 with flag 2 gives 9000+4000=13000.
					   if ((c.sizes[j2]&4)!=0) 
						   s2+=3000;
					   else
					   if ((c.sizes[j2]&2)!=0) {
						   s2+=4000;
					   }
					   else
					   if ((c.sizes[j2]&8)!=0) 
						   s2+=100;
					   
					   pos[f]-=s2;
					   if (!A[f]) {
						  A[f]=true;
						  pos[f]+=200000000;
					   }
					   break;
					}					
			}			   
		}
		else {
			for (int i2=index;i2<c.ids.length;i2++) {						 
				if (a2==null) {
				  if (s[c.ids[i2]]==null)
					  s[c.ids[i2]]=new IntList();
				  // Nodes outside a group are related to every node of the operator, including
				  // themselves. Duplicates are possible.
				  s[c.ids[i2]].insertRange(0,c.ids,index,c.ids.length-index);			
				}
			}
			for (int i2=0;i2<c.sizes.length;i2++) {
			   int n=0;
			   if (c.indexes[i2][n]==-2147483546)
				   n=1;
			   if (c.sizes[i2]>0 && (c.sizes[i2]&128)==0) {
				  int x=c.indexes[i2][n]; 
				  if (a2==null || !a2[x]) {
				     pos[x]-=50;
				     if (a2!=null)
				        a2[x]=true;
				  }
				  if (!A[x]) {
					  A[x]=true;				      
					  pos[x]+=200000000;
				  }
			   }
		    }
			
		}			  
	}
}

/**
 * Subtracts 300 from every node ranked up to `source` in sorted order. Then it subtracts 30 from
 * each node related to the one at that rank. The same node can lose 30 more than once if it
 * appears in the list repeatedly.
 */
private static final void applyGroupPenalty(int source,int[] priority,IntList[] s) {
	CostBuckets  g=new CostBuckets(priority.length);
	for (int i=0;i<priority.length;i++)	
	  	g.add(priority[i],i);
	int[] o=g.toArray();
	ArrayUtil.sort(o);
	int j=0;
	for (int i=0;i<o.length;i++) {
	IntList list=g.groupOf(o[i]);
	for (int ig=0;ig<list.size();ig++) {
		priority[list.get(ig)]-=300; 
	if (j==source) {
		IntList o2=s[list.get(ig)];
		if (o2!=null) {
			for (int j2=0;j2<o2.size();j2++)
				if (list.get(ig)!=o2.get(j2))
			priority[o2.get(j2)]-=30;
		}
		return;
	}
	j++;
	}}
}

protected static String   toSqlText(AbstractSqlResource n,Object o) throws SQLException {
	   String alias=n.getAlias();
	   if (alias!=null)
		   n.setAlias(null);
	   // The alias is restored in finally, even when appendTo throws.
	   try {
	     return ColumnMetrics.appendTo(new StringBuffer(),o).toString();
	   }
	   finally {
	     if (alias!=null)
	         n.setAlias(alias);
	   }
}

private static PairArrays buildOperand(QueryContext ctx,Object constant,int[] ids,int flags) throws SQLException {
	PairArrays sqlResult=new PairArrays();
	int sqlType=1036;
	sqlResult.ids=ids;	
	
    int index2=0;
    
    if (constant instanceof LazyValue)
    	constant=((LazyValue)constant).getSource();
    
	if (constant instanceof ColumnSource) {
		ColumnSource cs=(ColumnSource)constant;
		
		// When the operator is rejected, only ids is set. Callers skip results whose indexes is
		// null.
		if (!isOperatorAllowed(cs,ctx))
			return sqlResult;
		
		
		Object left=cs.leftOperand;
		if (left instanceof LazyValue)
			left=((LazyValue)left).getSource();
		
		Object right=cs.rightOperand;
		if (right instanceof LazyValue)
			right=((LazyValue)right).getSource();
		
			
	    sqlResult.values=new Object[]{left,right};
	    sqlType=cs.opcode;
    	if (sqlResult.ids[0]==-2147483546) index2=1;
	}
	else
		sqlResult.values=new Object[]{constant};
	sqlResult.indexes=new int[sqlResult.values.length][];
	sqlResult.names=new String[sqlResult.values.length];
	sqlResult.sizes=new int[sqlResult.values.length];
	
	for (int i=0;i<sqlResult.values.length;i++)		
		sqlResult.indexes[i]=resolveValueOperand(sqlResult.values,i,ctx,32);	
	
	// Names and sizes are skipped when both sides end in the same index. Their sizes stay 0.
	if (sqlResult.indexes.length!=2 || sqlResult.indexes[0][sqlResult.indexes[0].length-1]!=sqlResult.indexes[1][sqlResult.indexes[1].length-1])
	for (int i=0;i<sqlResult.values.length;i++)		
	{
	   int nodeIndex=nodeIndexOf(sqlResult.indexes[i]);
	   
	   if (nodeIndex<0 || nodeIndex>=ctx.nodes.length)
		   continue;
	   
	   OpenOptions options2=ctx.args.options;

	   if ((options2.flags&8)!=0 && options2.kind!=10 && sqlResult.values[i] instanceof ColumnExpression && ((ColumnExpression)sqlResult.values[i]).getType()==12)
		   continue;
	   
	   sqlResult.names[i]=toSqlText(ctx.nodes[nodeIndex],sqlResult.values[i]);
	   // null parameters are passed only when flags is 0, there is no join marker, limit <= 60000,
	   // and the node is not a TableSource.
	   sqlResult.sizes[i]=ctx.nodes[nodeIndex].executeWithParams(sqlType,sqlResult.names[i],flags==0 && index2==0 && options2.limit<=60000 && !(ctx.nodes[nodeIndex] instanceof TableSource)?null:new Object[]{sqlResult.values[i],options2});
	}		
	
	return sqlResult;
} 
}
