/*
 * Writes an entity reference as text. When text is set, it emits "&", the text and ";" to the
 * FileSource, then passes the context, target and encoding on to XmlUtils.serializeContent.
 */
package com.dorlafen.xml;

import com.dorlafen.global.FileSource;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.XmlWritable;
import java.sql.SQLException;

public class EntityReference extends TextBase
  implements XmlWritable
{
  public EntityReference(String text)
  {
    super(text);
  }

  public void writeTo(OutputContext context, FileSource fs, String encoding)
    throws SQLException
  {
    // A null text writes nothing at all, not even the ampersand.
    if (this.text != null)
    {
      fs.append("&");
      fs.append(this.text);
      fs.append(";");
      XmlUtils.serializeContent(context, fs, encoding);
    }
  }
}
