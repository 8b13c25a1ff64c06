package com.lorvoria.designer.io;

public class ArchiveEntryNames {
  
  protected String toXslName( String name ) {
    return name + ".xsl";
  }
  
  protected String fromXslName( String name ) {
	if (name.endsWith(".xsl")) {
      // The cut is at the first ".xsl", so "a.xsl.xsl" becomes "a".
      return name.substring(0, name.indexOf(".xsl"));
    } else {
      return name;
	}
  }
  
  protected String getSchemaName() {
    return "schema.xsd"; 
  }
}
