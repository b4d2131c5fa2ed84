/*
 * Collects the parts of one complex type: a name from attribute code 2, and through addChild at
 * most one annotation together with either a sequence (code 5) or a wildcard (code 27), but not
 * both. A repeated child raises error "1", a second content kind also raises "1", and any other
 * child code raises "3".
 */
package com.dorlafen.xml;

class ComplexTypeDecl extends SchemaComponent
{
	protected String name;
	protected Attribute wildcard;
	protected Sequence sequence;
	protected ElementBase annotation;

	protected ComplexTypeDecl(SchemaDecl parent) throws QueryException
	{
		super(parent, 4);
	}

	protected void setStringProperty(int attr, String value) throws QueryException
	{
		switch (attr)
		{
		case 2:
			this.name = value;
			break;
		default:
		}
	}

	protected void addChild(SchemaComponent child) throws QueryException
	{
		switch (child.code)
		{
		case 23:
			if (annotation == null) annotation = (ElementBase) child;
			else throw new QueryException(2, "1", describe()
				+ " doesn't allow more than one " + child.describe());
			break;
		case 5:
			if (sequence == null)
			{
				// Whichever of sequence and wildcard arrives first is kept and the later one is
				// refused, so child order decides which error text is produced.
				if (wildcard == null) sequence = (Sequence) child;
				else throw new QueryException(2, "1", describe()
					+ " doesn't allow coexistence of " + child.describe() + " and " + wildcard.describe());
			}
			else throw new QueryException(2, "1", describe()
				+ " doesn't allow more than one " + child.describe());
			break;
		case 27:
			if (wildcard == null)
			{
				if (sequence == null) wildcard = (Attribute) child;
				else throw new QueryException(2, "1", describe()
					+ " doesn't allow coexistence of " + child.describe() + " and " + sequence.describe());
			}
			else throw new QueryException(2, "1", describe()
				+ " doesn't allow more than one " + child.describe());
			break;
		default:
			throw new QueryException(2, "3", describe() + " doesn't allow sub "
				+ child.describe());
		}

	}
}
