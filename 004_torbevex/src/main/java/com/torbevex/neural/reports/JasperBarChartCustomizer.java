/*
 * Tunes a 3D bar chart once JFreeChart has built it. It leaves 20% headroom above the tallest bar,
 * installs standard item label generators with a bold 9-point font, and marks all series visible.
 */
package com.torbevex.neural.reports;

import java.awt.Font;
import java.text.DecimalFormat;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.renderer.category.BarRenderer3D;

public class JasperBarChartCustomizer implements JRChartCustomizer 
{
    public void customize(JFreeChart chart, JRChart jasperChart) 
    {
        chart.getCategoryPlot().getRenderer().setBaseItemLabelsVisible(true);
        chart.getCategoryPlot().getRangeAxis().setUpperMargin(0.20);
        // Throws ClassCastException unless the renderer is a BarRenderer3D.
        BarRenderer3D renderer = (BarRenderer3D)chart.getCategoryPlot().getRenderer();
        DecimalFormat format=new DecimalFormat("#.#");
        renderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        renderer.setItemLabelsVisible(false);
        renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        // This later call overrides the visibility set through the plot above, so item labels end
        // up hidden while the generators and font stay configured.
        renderer.setBaseItemLabelsVisible(false);
        renderer.setSeriesVisible(Boolean.TRUE);
        renderer.setBaseItemLabelFont(new Font("Arial",Font.BOLD,9));
    }
}
