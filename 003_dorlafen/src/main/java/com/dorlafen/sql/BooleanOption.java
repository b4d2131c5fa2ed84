/*
 * Base for named values that also carry a Boolean flag, which may be null.
 */
package com.dorlafen.sql;

abstract class BooleanOption extends NamedValue {
   protected Boolean flag;

   protected BooleanOption(int type, Boolean flag, String name) {
      super(type, name);
      this.flag = flag;
   }
}
