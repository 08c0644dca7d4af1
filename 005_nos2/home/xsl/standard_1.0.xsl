<?xml version="1.0" encoding="UTF-8"?>
<!-- Job import, protocol standard 1.0 (JobImport, first transform): a bunch (a lot of structures)
     <bunch><bunchname>L1</bunchname><description/><barcode/><customer/><structure label qty barcode desc/>...</bunch>
     becomes the NOS2 job document that Nos2job.xsl turns into a bom. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="no"/>
	<xsl:template match="/bunch">
		<nos2_job code="{bunchname}" desc="{description}" barcode="{barcode}" customer="{customer}">
			<xsl:for-each select="structure">
				<item label="{@label}" qty="{@qty}" barcode="{@barcode}" desc="{@desc}"/>
			</xsl:for-each>
		</nos2_job>
	</xsl:template>
</xsl:stylesheet>
