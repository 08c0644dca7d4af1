/*
 * Restyles a pie chart once JFreeChart has built it. When the pie dataset has a label generator,
 * labels become "key = percentage" in small bold text and zero-value sections are dropped.
 * Sections are then exploded by index, one for each entry in the dataset's hyperlink list.
 */
package com.torbevex.neural.reports;

import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.sf.jasperreports.charts.fill.JRFillPieDataset;
import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;

public class ChartLabelCustomizer implements JRChartCustomizer 
{
    public void customize(JFreeChart chart, JRChart jasperChart) 
    {
    	System.out.print("REPORT CUSTOM CONTOSO");
        Plot plot = (Plot) chart.getPlot();
        if (plot instanceof PiePlot)
        {
            PiePlot piePlot = (PiePlot) plot;
            
            // Throws ClassCastException unless the dataset is a JRFillPieDataset.
            JRFillPieDataset dataset = (JRFillPieDataset)jasperChart.getDataset();
            if (dataset.getLabelGenerator() != null) 
            {
                // {0} is the section key and {2} its share of the total, so key A holding 0.1234
                // of the pie reads "A = 12.34%".
                StandardPieSectionLabelGenerator labelGenerator = new StandardPieSectionLabelGenerator("{0} = {2}",
                        NumberFormat.getNumberInstance(),
                        new DecimalFormat("###0.00%")
                );
                piePlot.setLabelGenerator(labelGenerator);
                piePlot.setLabelGap(0.0);
                
                piePlot.setIgnoreZeroValues(true);

                // configure how the section labels are displayed
                piePlot.setLabelLinkMargin(0.05); // upto 5% of the pie plot's radius
                piePlot.setLabelFont(new Font("Verdana", Font.BOLD, 7));
            }

            for(int j=0;j<dataset.getSectionHyperlinks().size();j++)
            {
            	// Pulls section j out by 20% of the radius; with three hyperlinks, sections 0 to 2
            	// move.
            	piePlot.setExplodePercent(j,0.20);
            }
        } 
        
        
    }

}
