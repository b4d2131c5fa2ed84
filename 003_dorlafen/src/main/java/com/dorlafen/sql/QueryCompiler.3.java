package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateExpression;
import com.dorlafen.aggregate.ColumnReference;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.sort.BucketSorter;
import com.dorlafen.storage.Session;
import java.sql.SQLException;

/**
 * Picks the join order of a plan node by cost, and rewrites conditions and plan entries to match
 * that order.
 */
public final class QueryCompiler {
   protected static final int SOURCE_MASK_MODE = 32;

   /**
    * Ranks the sources of a join node by an estimated cost and, if the ranking differs
    * from the current order, rewrites the plan entries and the node in that order.
    */
   private static void reorderOperands(ResourceHolder holder, ObjectArrayList conditions, ObjectArrayList entries, int mode) throws SQLException {
      if (holder.resources.length > 1 && holder instanceof PlanNode2) {
         DatabaseMetaBase[] sources = holder.resources;
         int count = sources.length;
         int[] costs = new int[count];

         for(int i = 0; i < count; ++i) {
            // Each later source starts 400 higher, so equal adjustments keep the current order;
            // with three sources the costs start at 600000000, 600000400 and 600000800.
            costs[i] = 600000000 + i * 400;
            if (sources[i] instanceof JoinTable) {
               costs[i] -= 80000;
            } else if (sources[i] instanceof CursorStatement) {
               CursorStatement cursor = (CursorStatement)sources[i];
               if (!cursor.result.indexed) {
                  // A non-indexed cursor drops by 200000000, which matches the one-time +200000000
                  // in propagateCosts, so such a cursor starts ahead of a restricted source.
                  costs[i] -= 200000000;
               }

               if (cursor.result.query.connection.connection != null) {
                  // Together these lower a cursor with a live connection by 300.
                  costs[i] -= 200;
                  costs[i] -= 100;
               }
            } else if (sources[i] instanceof ParameterExpr) {
            }
         }

         boolean multiSource = false;
         ObjectMap groupsByKey = null;

         // Collect equality conditions between two sources into groups sharing a key.
         for(int i = 0; i < entries.size(); ++i) {
            PlanEntry entry = (PlanEntry)entries.get2(i);
            if (entry.sides != null) {
               int first = 0;
               // A leading -2147483546 in columns is skipped, so first indexes the first real
               // source. Both passes here and propagateCosts apply the same skip.
               if (entry.columns[first] == -2147483546) {
                  ++first;
               }

               // More than one source column after the skip makes this a multi-source entry. That
               // is why related and groupedEntries exist below.
               if (entry.columns[first] >= 0 && first != entry.columns.length - 1) {
                  multiSource = true;
                  if (entry.columns.length - first == 2 && entry.values.length == 2 && entry.sides[0].length == 1 && entry.sides[1].length == 1 && conditions.get2(i) instanceof AggregateExpression && ((AggregateExpression)conditions.get2(i)).operator == 1036 && (!(conditions.get2(i) instanceof Condition) || !(((Condition)conditions.get2(i)).left instanceof ColumnData))) {
                     if (groupsByKey == null) {
                        groupsByKey = new ObjectMap(10, true);
                     }

                     IntList leftGroup = (IntList)groupsByKey.getValue(entry.keys[0]);
                     IntList rightGroup = (IntList)groupsByKey.getValue(entry.keys[1]);
                     IntList group;
                     // Groups are merged like a union: the keys of both operands must always map
                     // to the same IntList. When both keys already have different lists, the left
                     // list is folded into the right one and every key that pointed to it is
                     // redirected.
                     if (leftGroup == rightGroup) {
                        group = leftGroup;
                        if (leftGroup == null) {
                           group = new IntList();
                           groupsByKey.put(entry.keys[0], group);
                           groupsByKey.put(entry.keys[1], group);
                        }
                     } else if (rightGroup == null) {
                        group = leftGroup;
                        groupsByKey.put(entry.keys[1], group);
                     } else {
                        group = rightGroup;
                        groupsByKey.put(entry.keys[0], group);
                        if (leftGroup != null) {
                           group.addAll(leftGroup);
                           Object[] keys = groupsByKey.getKeys();

                           for(int k = 0; k < keys.length; ++k) {
                              if (groupsByKey.getValue(keys[k]) == leftGroup) {
                                 groupsByKey.put(keys[k], group);
                              }
                           }
                        }
                     }

                     group.add(i);
                  }
               }
            }
         }

         // Propagate a constant bound on one source through its group of equalities.
         if (groupsByKey != null) {
            for(int i = 0; i < entries.size(); ++i) {
               PlanEntry entry = (PlanEntry)entries.get2(i);
               if (entry.sides != null) {
                  int first = 0;
                  if (entry.columns[first] == -2147483546) {
                     ++first;
                  }

                  // The single source sits on exactly one side and the other side refers to no
                  // source. That side's operand is spread through the group of that source's key.
                  if (entry.columns[first] >= 0 && first == entry.columns.length - 1 && entry.values.length == 2 && entry.sides[0].length == 1 && entry.sides[1].length == 1 && (entry.sides[0][0] >= 0 && entry.sides[1][0] < 0 || entry.sides[0][0] < 0 && entry.sides[1][0] >= 0) && conditions.get2(i) instanceof AggregateExpression && ((AggregateExpression)conditions.get2(i)).operator == 1036 && (!(conditions.get2(i) instanceof Condition) || !(((Condition)conditions.get2(i)).left instanceof ColumnData))) {
                     Object unusedOperand = null;
                     ObjectMap linked = new ObjectMap(10, true);
                     Object sharedOperand = null;
                     IntList group;
                     if (entry.sides[0][0] >= 0) {
                        // Removing the key means each group is propagated from one bound only, and
                        // a second bound on the same key finds nothing.
                        group = (IntList)groupsByKey.remove(entry.keys[0]);
                        if (group != null) {
                           AggregateExpression expression = (AggregateExpression)conditions.get2(i);
                           sharedOperand = expression.left;
                           linked.put(entry.keys[0], expression);
                        }
                     } else {
                        group = (IntList)groupsByKey.remove(entry.keys[1]);
                        if (group != null) {
                           AggregateExpression expression = (AggregateExpression)conditions.get2(i);
                           sharedOperand = expression.right;
                           linked.put(entry.keys[1], expression);
                        }
                     }

                     if (group != null) {
                        for(int j = 0; j < group.size(); ++j) {
                           int index = group.get(j);
                           AggregateExpression expression = (AggregateExpression)conditions.get2(index);
                           PlanEntry other = (PlanEntry)entries.get2(index);
                           if (linked.getValue(other.keys[0]) != null) {
                              linked.put(other.keys[1], expression);
                              // The linked side takes the shared operand and the other key becomes
                              // linked, so the operand travels along chains of entries.
                              expression.right = sharedOperand;
                           } else if (linked.getValue(other.keys[1]) == null) {
                              continue;
                           } else {
                              linked.put(other.keys[0], expression);
                              expression.left = sharedOperand;
                           }

                           entries.replace(index, buildPlanEntry(holder, conditions.get2(index), buildSourceMask(conditions, index, holder, 32), mode));
                           group.removeAt(j);
                           // The scan restarts because a newly linked key can make an entry that
                           // was skipped earlier applicable. Entries that never link stay in the
                           // group.
                           j = -1;
                        }

                        if (group.size() == 0) {
                           Object[] keys = groupsByKey.getKeys();

                           for(int k = 0; k < keys.length; ++k) {
                              if (groupsByKey.getValue(keys[k]) == group) {
                                 groupsByKey.remove(keys[k]);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         boolean[] penalized = new boolean[count];
         // groupsByKey is only created after multiSource is set, so groupedEntries and related are
         // non-null whenever the group code below runs.
         IntList groupedEntries = multiSource ? new IntList() : null;
         IntList[] related = multiSource ? new IntList[count] : null;
         ObjectArrayList groups = groupsByKey == null ? null : new ObjectArrayList();
         IntList[] groupSources = null;
         if (groupsByKey != null) {
            if (groupsByKey.size() > 0) {
               Object[] keys = groupsByKey.getKeys();

               for(int i = 0; i < keys.length; ++i) {
                  IntList group = (IntList)groupsByKey.getValue(keys[i]);
                  // Several keys map to the same list, so lists are compared by identity to
                  // collect each group once.
                  if (groups.indexOf2(group) < 0) {
                     groups.add(group);
                  }
               }
            }

            groupSources = new IntList[groups.size()];

            for(int i = 0; i < groupSources.length; ++i) {
               groupSources[i] = new IntList();
               IntList group = (IntList)groups.get2(i);
               boolean[] seen = new boolean[count];

               for(int j = 0; j < group.size(); ++j) {
                  int index = group.get(j);
                  propagateCosts(costs, penalized, seen, related, conditions, entries, index);
                  groupedEntries.add(index);
                  PlanEntry entry = (PlanEntry)entries.get2(index);

                  for(int k = 0; k < entry.columns.length; ++k) {
                     if (entry.columns[k] >= 0 && groupSources[i].indexOf(entry.columns[k]) < 0) {
                        groupSources[i].add(entry.columns[k]);
                     }
                  }
               }

               for(int j = 0; j < groupSources[i].size(); ++j) {
                  int source = groupSources[i].get(j);
                  if (related[source] == null) {
                     related[source] = new IntList();
                  }

                  related[source].addAll(groupSources[i]);
               }
            }
         }

         for(int i = 0; i < entries.size(); ++i) {
            if (groupedEntries == null || groupedEntries.indexOf(i) < 0) {
               propagateCosts(costs, penalized, null, related, conditions, entries, i);
            }
         }

         if (related != null) {
            // Each call re-ranks the current costs, so the cheapest source ends up lowered by 300
            // times (count - 1). Sources related to the one at each rank get another 30.
            for(int i = 0; i < count - 1; ++i) {
               penalizeGroup(i, costs, related);
            }
         }

         // Rank the sources by their cost; equal costs keep their relative order.
         BucketSorter sorter = new BucketSorter(count);

         for(int i = 0; i < count; ++i) {
            sorter.add(costs[i], i);
         }

         // A size different from count means some sources share a cost. The sorter's distinct
         // costs are walked instead, so that a shared bucket is not walked twice and no position
         // is given out twice.
         if (sorter.size() != count) {
            costs = sorter.toArray();
         }

         ArrayUtils.sortInts(costs);
         int[] newPositions = new int[count];
         boolean changed = false;
         int position = 0;

         for(int i = 0; i < costs.length; ++i) {
            IntList bucket = sorter.bucket(costs[i]);

            for(int j = 0; j < bucket.size(); ++j) {
               if (bucket.get(j) != position) {
                  changed = true;
               }

               // newPositions maps an old index to its new position. Costs {5, 3, 9} give {1, 0,
               // 2}, and changed becomes true.
               newPositions[bucket.get(j)] = position++;
            }
         }

         PlanNode2 node = (PlanNode2)holder;
         if (changed) {
            if (groupsByKey != null) {
               for(int i = 0; i < groupSources.length; ++i) {
                  int firstSource = -1;

                  for(int j = 0; j < groupSources[i].size(); ++j) {
                     int source = groupSources[i].get(j);
                     // The group's source placed earliest in the new order supplies the operand
                     // that the remaining entries of the group are rewritten to use.
                     if (firstSource < 0 || newPositions[firstSource] > newPositions[source]) {
                        firstSource = source;
                     }
                  }

                  IntList group = (IntList)groups.get2(i);
                  Object sharedOperand = null;

                  for(int j = 0; j < group.size(); ++j) {
                     int index = group.get(j);
                     PlanEntry entry = (PlanEntry)entries.get2(index);
                     if (ArrayUtils.indexOfInt(entry.columns, firstSource) > 0) {
                        AggregateExpression expression = (AggregateExpression)conditions.get2(index);
                        if (entry.sides[0][0] == firstSource) {
                           sharedOperand = expression.right;
                        } else {
                           sharedOperand = expression.left;
                        }

                        for(int k = 0; k < entry.columns.length; ++k) {
                           if (entry.columns[k] >= 0) {
                              groupSources[i].remove(entry.columns[k]);
                           }
                        }

                        group.removeAt(j);
                        --j;
                     }
                  }

                  if (sharedOperand != null) {
                     for(int j = 0; j < group.size(); ++j) {
                        int index = group.get(j);
                        PlanEntry entry = (PlanEntry)entries.get2(index);
                        AggregateExpression expression = (AggregateExpression)conditions.get2(index);
                        if (!groupSources[i].contains(entry.sides[0][0]) || !groupSources[i].contains(entry.sides[1][0])) {
                           if (groupSources[i].contains(entry.sides[1][0])) {
                              expression.right = sharedOperand;
                              groupSources[i].remove(entry.sides[1][0]);
                           } else {
                              expression.left = sharedOperand;
                              groupSources[i].remove(entry.sides[0][0]);
                           }

                           entries.replace(index, buildPlanEntry(holder, conditions.get2(index), buildSourceMask(conditions, index, holder, 32), mode));
                           group.removeAt(j);
                           // The scan restarts after each rewrite because removing a source from
                           // groupSources can make earlier entries qualify.
                           j = -1;
                        }
                     }
                  }
               }
            }

            for(int i = 0; i < entries.size(); ++i) {
               PlanEntry entry = (PlanEntry)entries.get2(i);
               ArrayUtils.remapIndices(entry.columns, newPositions);
               // Remapping breaks the ascending order of columns, so they are sorted again.
               ArrayUtils.sortInts(entry.columns);
               ArrayUtils.remapNested(entry.sides, newPositions);
               ArrayUtils.compactNested(entry.sides);
            }

            node.joinOrder.reorder(newPositions);
            // A separate array is needed because permuting in place would overwrite sources that
            // have not been moved yet.
            DatabaseMetaBase[] reordered = new DatabaseMetaBase[count];

            for(int i = 0; i < count; ++i) {
               reordered[newPositions[i]] = node.resources[i];
            }

            for(int i = 0; i < count; ++i) {
               // Copying back keeps the same resources array, so holder and node see the new
               // order.
               node.resources[i] = reordered[i];
            }
         }
      }

   }

   /** Lowers the costs of the sources that the plan entry at the given index can restrict. */
   private static void propagateCosts(int[] costs, boolean[] penalized, boolean[] seen, IntList[] related, ObjectArrayList conditions, ObjectArrayList entries, int index) {
      PlanEntry entry = (PlanEntry)entries.get2(index);
      if (entry.sides != null) {
         int first = 0;
         if (entry.columns[first] == -2147483546) {
            ++first;
         }

         if (entry.columns[first] >= 0) {
            int weight;
            if (first == entry.columns.length - 1) {
               int source = entry.columns[first];
               if (entry.sides.length != 2 || ArrayUtils.indexOfInt(entry.sides[0], source) < 0 || ArrayUtils.indexOfInt(entry.sides[1], source) < 0) {
                  costs[source] -= 200;

                  for(int i = 0; i < entry.keys.length; ++i) {
                     // Only the first side with a positive flag and bit 128 clear counts, because
                     // of the break below. A side with no key has flag 0 and is never counted.
                     if (entry.flags[i] > 0 && (entry.flags[i] & 128) == 0) {
                        weight = 10000;
                        if (conditions.get2(index) instanceof AggregateExpression) {
                           switch(((AggregateExpression)conditions.get2(index)).operator) {
                           case 1036:
                           case 1037:
                              break;
                           case 1071:
                              weight = 9000;
                              break;
                           case 1081:
                              weight = 8000;
                              break;
                           default:
                              weight = 5000;
                           }
                        }

                        if ((entry.flags[i] & 4) != 0) {
                           weight += 3000;
                        } else if ((entry.flags[i] & 2) != 0) {
                           weight += 4000;
                        } else if ((entry.flags[i] & 8) != 0) {
                           weight += 100;
                        }

                        costs[source] -= weight;
                        if (!penalized[source]) {
                           // The +200000000 is added once per source however many entries restrict
                           // it, and the penalized array keeps that count. Later weights only
                           // reorder sources inside the same band.
                           costs[source] += 200000000;
                           penalized[source] = true;
                        }
                        break;
                     }
                  }
               } else {
                  // A source compared with itself only gets a small reduction and no penalty.
                  costs[source] -= 100;
               }
            } else {
               for(int i = first; i < entry.columns.length; ++i) {
                  int source = entry.columns[i];
                  if (seen == null) {
                     if (related[source] == null) {
                        related[source] = new IntList();
                     }

                     // related[source] gets every source of the entry, itself included. This only
                     // happens outside groups, where seen is null.
                     related[source].addRange(0, entry.columns, first, entry.columns.length - first);
                  }
               }

               for(int i = 0; i < entry.flags.length; ++i) {
                  int offset = 0;
                  if (entry.sides[i][offset] == -2147483546) {
                     ++offset;
                  }

                  if (entry.flags[i] > 0 && (entry.flags[i] & 128) == 0) {
                     int source = entry.sides[i][offset];
                     // Within one group, seen lets a source take its weight only once. The penalty
                     // below still applies on every call.
                     if (seen == null || !seen[source]) {
                        weight = 10000;
                        if (conditions.get2(index) instanceof AggregateExpression) {
                           switch(((AggregateExpression)conditions.get2(index)).operator) {
                           case 1036:
                           case 1037:
                              break;
                           case 1071:
                              weight = 9000;
                              break;
                           case 1081:
                              weight = 8000;
                              break;
                           default:
                              weight = 5000;
                           }
                        }

                        if ((entry.flags[i] & 4) != 0) {
                           weight += 3000;
                        } else if ((entry.flags[i] & 2) != 0) {
                           weight += 4000;
                        } else if ((entry.flags[i] & 8) != 0) {
                           weight += 100;
                        }

                        if (entry.sides.length == 2) {
                           int otherSide = i == 0 ? 1 : 0;
                           if (entry.flags[otherSide] > 0 && (entry.flags[otherSide] & 128) == 0) {
                              // When both sides are usable the weight is shared. Operator 1036
                              // with flag bit 2 gives 14000, which is 2800 after this step and 560
                              // after the division below. With one usable side the same entry
                              // gives 2800.
                              weight /= 5;
                           }
                        }

                        costs[source] -= weight / 5;
                        if (seen != null) {
                           seen[source] = true;
                        }
                     }

                     if (!penalized[source]) {
                        costs[source] += 200000000;
                        penalized[source] = true;
                     }
                  }
               }
            }

         }
      }
   }

   /** Lowers the costs of the cheapest sources up to the given rank, and of those related to the one at that rank. */
   private static final void penalizeGroup(int rank, int[] costs, IntList[] related) {
      BucketSorter sorter = new BucketSorter(costs.length);

      for(int i = 0; i < costs.length; ++i) {
         sorter.add(costs[i], i);
      }

      int[] sortedCosts = sorter.toArray();
      ArrayUtils.sortInts(sortedCosts);
      int position = 0;

      for(int i = 0; i < sortedCosts.length; ++i) {
         IntList bucket = sorter.bucket(sortedCosts[i]);

         for(int j = 0; j < bucket.size(); ++j) {
            costs[bucket.get(j)] -= 300;
            if (position == rank) {
               IntList group = related[bucket.get(j)];
               if (group != null) {
                  for(int k = 0; k < group.size(); ++k) {
                     if (bucket.get(j) != group.get(k)) {
                        costs[group.get(k)] -= 30;
                     }
                  }
               }

               return;
            }

            ++position;
         }
      }

   }

   private static PlanEntry buildPlanEntry(ResourceHolder holder, Object condition, int[] columns, int mode) throws SQLException {
      PlanEntry entry = new PlanEntry();
      entry.columns = columns;
      int skip = 0;
      if (condition instanceof DelegatingValue) {
         condition = ((DelegatingValue)condition).unwrap();
      }

      int operator;
      if (condition instanceof AggregateExpression) {
         AggregateExpression expression = (AggregateExpression)condition;
         if (!checkTransactionAllowed(expression, holder)) {
            // This entry has only columns set and sides left null, and every cost and reorder pass
            // skips entries whose sides are null.
            return entry;
         }

         Object right = expression.right;
         if (right instanceof DelegatingValue) {
            right = ((DelegatingValue)right).unwrap();
         }

         Object left = expression.left;
         if (left instanceof DelegatingValue) {
            left = ((DelegatingValue)left).unwrap();
         }

         // The operands are stored right first, then left, so values[0], sides[0], keys[0] and
         // flags[0] describe the right operand and index 1 describes the left; the rewrites in
         // reorderOperands rely on this pairing.
         entry.values = new Object[]{right, left};
         operator = expression.operator;
         skip = entry.columns[0] == -2147483546 ? 1 : 0;
      } else {
         entry.values = new Object[]{condition};
         operator = 1036;
      }

      entry.sides = new int[entry.values.length][];
      entry.keys = new String[entry.values.length];
      entry.flags = new int[entry.values.length];

      for(int i = 0; i < entry.values.length; ++i) {
         entry.sides[i] = buildValueMask(entry.values, i, holder, 32);
      }

      // Only values that refer to different sources are resolved against a source.
      if (entry.sides.length != 2 || entry.sides[0][entry.sides[0].length - 1] != entry.sides[1][entry.sides[1].length - 1]) {
         for(int i = 0; i < entry.values.length; ++i) {
            int source = reduceResult(entry.sides[i]);
            if (source >= 0 && source < holder.resources.length) {
               Session session = holder.connection.session;
               // With session flag bit 8 set and mode other than 10, a ColumnReference of data
               // type 12 gets no key or flag. propagateCosts then never counts that side.
               if ((session.flags & 8) == 0 || session.mode == 10 || !(entry.values[i] instanceof ColumnReference) || ((ColumnReference)entry.values[i]).getDataType() != 12) {
                  entry.keys[i] = ExprUtils.columnKey(holder.resources[source], entry.values[i]);
                  // The value and session are passed only under one of these conditions; otherwise
                  // update receives null.
                  entry.flags[i] = holder.resources[source].update(operator, entry.keys[i], mode != 0 || skip != 0 || session.threshold > 60000 || holder.resources[source] instanceof CursorStatement ? new Object[]{entry.values[i], session} : null);
               }
            }
         }
      }

      return entry;
   }

   public static Condition createExpression(DatabaseMetaBase source, int operator, Object left, Object right, String name, String alias, int flags) throws SQLException {
      int type = ExprUtils.resolveType(source, name);
      switch(type) {
      case 1:
      case 2:
         left = new Object[]{new AggregateExpression(operator, left, right)};
      // Types 1 and 2 fall through on purpose: left is wrapped in an array holding an
      // AggregateExpression, and a Condition is still built from it.
      default:
         return new Condition(type, operator, left, right, name, alias, flags);
      }
   }
}
