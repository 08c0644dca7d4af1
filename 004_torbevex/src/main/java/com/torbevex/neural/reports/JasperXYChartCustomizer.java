/*
 * Labels each point of an XY chart with its y value to one decimal, in bold 9-point type. It also
 * leaves 20% of the range axis free above the highest point.
 */
package com.torbevex.neural.reports;

import java.awt.Font;
import java.text.DecimalFormat;

import net.sf.jasperreports.engine.JRChart;
import net.sf.jasperreports.engine.JRChartCustomizer;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.renderer.xy.XYItemRenderer;

public class JasperXYChartCustomizer implements JRChartCustomizer 
{
    public void customize(JFreeChart chart, JRChart jasperChart) 
    {
        XYItemRenderer renderer = (XYItemRenderer)chart.getXYPlot().getRenderer();
       
        //Configuro gli assi
        chart.getXYPlot().getRangeAxis().setUpperMargin(0.20);
        
        // In StandardXYItemLabelGenerator, {2} is the y value; the first format applies to x and
        // the second to y, so y = 3.14 shows "3.1".
        XYItemLabelGenerator standardcategoryitemlabelgenerator = new StandardXYItemLabelGenerator("{2}",new DecimalFormat("###0.0"),new DecimalFormat("###0.0"));
        
        renderer.setItemLabelGenerator(standardcategoryitemlabelgenerator);
        // The same instance is set both renderer-wide and as the base generator.
        renderer.setBaseItemLabelGenerator(standardcategoryitemlabelgenerator);
        
        renderer.setItemLabelsVisible(true);
        renderer.setBaseItemLabelFont(new Font("Arial",Font.BOLD,9));
      
    }
}
