<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body><xsl:apply-templates select="book"/></body></html>
  </xsl:template>
  <xsl:template match="book">
    <h1><xsl:value-of select="title"/></h1>
    <p>By <xsl:value-of select="author"/> (<xsl:value-of select="@lang"/>)</p>
    <xsl:apply-templates select="chapter"/>
    <p><xsl:value-of select="note"/></p>
    <p>Pages: <xpath select="sum(chapter/pages)"/></p>
  </xsl:template>
  <xsl:template match="chapter">
    <h2><xsl:value-of select="@number"/>. <xsl:value-of select="heading"/></h2>
    <p><xsl:value-of select="pages"/> pages</p>
  </xsl:template>
</xsl:stylesheet>
