<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body><xsl:apply-templates select="book"/></body></html>
  </xsl:template>
  <xsl:template match="book">
    <h1><xsl:value-of select="title"/></h1>
    <p><xsl:value-of select="author"/></p>
    <ol><xsl:apply-templates select="chapter"/></ol>
    <p><xsl:value-of select="note"/></p>
    <p><xpath select="sum(chapter/pages)"/></p>
  </xsl:template>
  <xsl:template match="chapter">
    <li><xsl:value-of select="heading"/> <xsl:value-of select="@number"/></li>
  </xsl:template>
</xsl:stylesheet>
