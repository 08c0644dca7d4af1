/*
 * Strips all margins, axis offsets and padding from a category bar chart, so the bars fill the
 * chart area edge to edge and the value axis starts exactly at zero.
 */
package com.torbevex.neural.reports;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.ui.RectangleInsets;

public class JasperSmallBarChartCustomizer implements JRChartCustomizer 
{
    public void customize(JFreeChart chart, JRChart jasperChart) 
    {
        chart.getCategoryPlot().getRangeAxis().setUpperMargin(0);
        chart.getCategoryPlot().getRangeAxis().setLowerMargin(0);
        // The lower bound of 0 pins the axis origin; with both range margins at 0, the tallest bar
        // reaches the top edge.
        chart.getCategoryPlot().getRangeAxis().setLowerBound(0);
        
        chart.getCategoryPlot().getDomainAxis().setLowerMargin(0);
        chart.getCategoryPlot().getDomainAxis().setUpperMargin(0);
        chart.getCategoryPlot().getDomainAxis().setCategoryMargin(0);
        
        chart.getCategoryPlot().setAxisOffset(new RectangleInsets(0,0,0,0));
        chart.setPadding(new RectangleInsets(0,0,0,0));
      
        BarRenderer renderer = (BarRenderer)chart.getCategoryPlot().getRenderer();
        
        // A zero item margin makes bars within one category touch. The cast above throws
        // ClassCastException unless the renderer is a BarRenderer.
        renderer.setItemMargin(0);
    }
}
