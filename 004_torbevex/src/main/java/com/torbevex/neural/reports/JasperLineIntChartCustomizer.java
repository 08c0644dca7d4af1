/*
 * Labels category line-chart points with whole-number values in bold 9-point type. It also leaves
 * 20% of the range axis free above the highest point.
 */
package com.torbevex.neural.reports;

import java.awt.Font;
import java.text.DecimalFormat;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;

public class JasperLineIntChartCustomizer implements JRChartCustomizer 
{
    public void customize(JFreeChart chart, JRChart jasperChart) 
    {
        LineAndShapeRenderer renderer = (LineAndShapeRenderer)chart.getCategoryPlot().getRenderer();

        chart.getCategoryPlot().getRangeAxis().setUpperMargin(0.20);
           
        // "###0" rounds half-even to no decimals: 12.6 becomes "13" and 12.5 becomes "12".
        StandardCategoryItemLabelGenerator standardcategoryitemlabelgenerator = new StandardCategoryItemLabelGenerator("{2}",new DecimalFormat("###0"));
        // Only the renderer-wide generator is set here; the base generator is left as it was.
        renderer.setItemLabelGenerator(standardcategoryitemlabelgenerator);

        renderer.setItemLabelsVisible(true);
        renderer.setBaseItemLabelFont(new Font("Arial",Font.BOLD,9));
    }
}
