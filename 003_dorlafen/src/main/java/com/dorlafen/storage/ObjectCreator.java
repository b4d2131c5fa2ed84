/*
 * Pool factory that builds an SftpFile from the key, passing creator as its LobHandle.
 */
package com.dorlafen.storage;

import java.sql.SQLException;

class ObjectCreator
  implements ObjectFactory
{
  public Object create(String key, int mask, Object creator, int priority, Session session, Object old)
    throws SQLException
  {
    return new SftpFile(key, (LobHandle)creator, priority, mask, session);
  }
}
