<?xml version="1.0" encoding="UTF-8"?>
<!-- Job import (JobImport, second transform): the NOS2 job document
     <nos2_job code desc barcode customer><item label qty barcode desc/>...</nos2_job>
     becomes the bom that the bom import (JOBHandler) reads: job and customer order <code>, item <code>_<label>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="no"/>
	<xsl:template match="/nos2_job">
		<bom job_type="job" code="{@code}" barcode="" time="0" desc="{@desc}">
			<xsl:for-each select="item">
				<item code="{concat(../@code, '_', @label)}" label="{@label}" qty="{@qty}" barcode="{@barcode}" desc="{@desc}"/>
			</xsl:for-each>
			<customerorders>
				<customerorder code="{@code}" desc="{@desc}" num_structures_in_lot="{count(item)}" tot_num_structures="{count(item)}">
					<xsl:if test="@customer != ''">
						<customer code="{@customer}" name="{@customer}"/>
					</xsl:if>
					<barcodes><barcode><xsl:value-of select="@barcode"/></barcode></barcodes>
				</customerorder>
			</customerorders>
			<barcodes><barcode><xsl:value-of select="@barcode"/></barcode></barcodes>
		</bom>
	</xsl:template>
</xsl:stylesheet>
