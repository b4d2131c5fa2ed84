/*
 * Builds a savepoint request with command type 148, emitting its savepoint token group before the
 * base class adds its own tokens.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;

class SavepointCommand extends BaseRequest {
   String savepointName;

   protected SavepointCommand(String name) {
      this.commandType = 148;
      this.savepointName = name;
   }

   protected void writeSql(ObjectArrayList tokens) {
      tokens.add(new Object[]{"SAVEPOINT", "SAVEPOINT", this.savepointName, this.suffix});
      super.writeSql(tokens);
   }
}
