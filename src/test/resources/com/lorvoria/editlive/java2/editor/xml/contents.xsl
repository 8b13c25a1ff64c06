<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body><h2>contents</h2><ol><xsl:apply-templates select="book/chapter"/></ol></body></html>
  </xsl:template>
  <xsl:template match="chapter">
    <li><xsl:value-of select="heading"/></li>
  </xsl:template>
</xsl:stylesheet>
