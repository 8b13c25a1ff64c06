<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body><xsl:apply-templates select="book"/></body></html>
  </xsl:template>
  <xsl:template match="book">
    <h1><xsl:value-of select="title"/></h1>
    <ol><xsl:apply-templates select="chapter"/></ol>
  </xsl:template>
  <xsl:template match="chapter">
    <li><xsl:value-of select="heading"/></li>
  </xsl:template>
</xsl:stylesheet>
