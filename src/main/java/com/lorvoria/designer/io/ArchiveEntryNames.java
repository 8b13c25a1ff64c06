package com.lorvoria.designer.io;

public class ArchiveEntryNames {
  
  protected String toXslName( String name ) {
    return name + ".xsl";
  }
  
  protected String fromXslName( String name ) {
	if (name.endsWith(".xsl")) {
      // Only the final ".xsl" is cut, so "a.xsl.xsl" becomes "a.xsl".
      return name.substring(0, name.length() - ".xsl".length());
    } else {
      return name;
	}
  }
  
  protected String getSchemaName() {
    return "schema.xsd"; 
  }
}
