/*
 * Compares a machine's actual output with the output expected from its shift, in 5-minute slots.
 * run parses the XML and reads the shift start, end, optional break and productivity from the
 * first ROW5 row. aggiungiFrequenza and rimuoviFrequenza turn these into PerformanceStep change
 * points. run then buckets each row's OPERATIONS by EVENT_TIME into a 24x12 grid and derives
 * minutes and pieces per step. setProduction writes cumulative and hourly percentages into the
 * arrays given to the constructor. A static lock serializes this work across instances.
 */
package com.torbevex.neural.reports;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MachinePerformanceThread extends Thread 
{
	private String xml_doc;
	/**
	 * PerformanceStep change points, each with a piece count; run fills in the minutes and pieces
	 * between consecutive steps.
	 */
	private Vector step_vector;
	/**
	 * Output [hour][5-minute slot]: cumulative actual pieces as a percent of cumulative expected
	 * pieces.
	 */
	private double[][] percent_prod;
	/**
	 * Output per hour: actual pieces as a percent of the hourly rate, with sums added onto the
	 * array's existing contents before dividing.
	 */
	private double[] percent_prod_oraria;
	private double[][] productXhour;
	private double produttivita_per_ora;
	private SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Because this lock is static, run and setProduction never overlap across instances;
	 * setProduction re-enters it on the same thread, which Java monitors allow.
	 */
	private static final Object syncObj = new Object();
	
	public MachinePerformanceThread(String data,String machine_id)
	{
		step_vector = new Vector();
		produttivita_per_ora = 0.0;
		percent_prod_oraria= new double[24]; 
		percent_prod=new double[24][12];
	}
	
	/**
	 * Keeps references to the caller's arrays, so the caller reads the results from them after the
	 * thread finishes.
	 */
	public MachinePerformanceThread(String xml_doc,String data,double[][] percent_prod,double[] percent_prod_oraria,String machine_id)
	{
		this.xml_doc = xml_doc;
		step_vector = new Vector();
		produttivita_per_ora = 0.0;
		this.percent_prod = percent_prod;
		this.percent_prod_oraria = percent_prod_oraria;
	}
	
	public void run() 
	{
		try
		{
			synchronized (syncObj) 
			{
				step_vector.clear();
				Document doc = this.getDocument(this.xml_doc);
				// Expects root > REPORT5 > ROW5; a missing REPORT5 or an empty row list throws,
				// and the outer catch ends the run.
				List row_list = doc.getRootElement().getChild("REPORT5").getChildren("ROW5");
				Element row_element = (Element) row_list.get(0);
	
				String name = row_element.getChildText("MACHINE_ID");
				String inizio = row_element.getChildText("INIZIO");
				String fine = row_element.getChildText("FINE"); 
			
				String inizio_pausa = row_element.getChildText("INIZIO_PAUSA");
				String durata_pausa = row_element.getChildText("DURATA_PAUSA");
						  
				String produttivita = row_element.getChildText("PRODUTTIVITA");
				
				// Times parse as HH:mm:ss within one day, so their hour and minute index the 24x12
				// grid directly.
				Date start_date = simpleFormat.parse(inizio);
				Date end_date = simpleFormat.parse(fine);
				
				Date startBr_date = null;
				Date endBr_date = null;
				if (inizio_pausa!=null && !inizio_pausa.equals(""))
				{
					startBr_date = simpleFormat.parse(inizio_pausa);
					if (durata_pausa!=null)
					{
						// durata_pausa nel formato HH:mm
						int hours = Integer.parseInt(durata_pausa.substring(0,2));
						int minutes = Integer.parseInt(durata_pausa.substring(3,5));
						// A break of "01:30" gives 1*3,600,000 + 30*60,000 = 5,400,000 ms after
						// the break start.
						int millisecons = (hours*3600000+minutes*60000);
						long fine_pausa = startBr_date.getTime()+millisecons;
						endBr_date = new Date(fine_pausa);
					}
				}
				
				ResultSetElement rse = new ResultSetElement(name);
				rse.set_start_date(start_date);
				rse.set_end_date(end_date);
				if (startBr_date!=null && endBr_date!=null)
				{
					rse.set_startBr_date(startBr_date);
					rse.set_endBr_date(endBr_date);
				}
				// Example: a PRODUTTIVITA of 80 gives a rate of 10 per hour.
				rse.set_produttivita_oraria(Double.parseDouble(produttivita)/8);
				produttivita_per_ora = rse.get_produttivita_oraria();
				
				//Aggiungo alla lista gli intervalli comprensivi di produzione
				aggiungiFrequenza(rse.get_start_date(),rse.get_produttivita_oraria());
				//Aggiungo il break se presente
				if (rse.get_startBr_date()!=null)
				{
					// Break start subtracts the rate and break end adds it back, so the break
					// interval carries a count lowered by the rate.
					rimuoviFrequenza(rse.get_startBr_date(),rse.get_produttivita_oraria());
					aggiungiFrequenza(rse.get_endBr_date(),rse.get_produttivita_oraria());
				}
				
				// If no step matches or follows the end time, a step is appended holding the last
				// count minus the rate, e.g. 10 - 10 = 0.
				rimuoviFrequenza(rse.get_end_date(),rse.get_produttivita_oraria());
			 
			productXhour = new double[24][12]; 
			for (int i=0;i<24;i++)
				for (int j=0;j<12;j++)
					productXhour[i][j]=0;
				
			int i_index=0; 
			int j_index=0; 
			// The first row is included here, so its OPERATIONS and EVENT_TIME are counted too.
			if (row_list!=null&&row_list.size()!=0)
			{
				Iterator iter = row_list.iterator();
				while (iter.hasNext())
				{
					row_element = (Element)iter.next();
					
					//recupero i dati
					try {
					double num_op = Double.parseDouble(row_element.getChildText("OPERATIONS"));
					
					Date event_date = simpleFormat.parse(row_element.getChildText("EVENT_TIME"));
					
					// An event at 08:37 lands in [8][7] because 37/5 = 7; a row with missing or
					// bad values is printed and skipped.
					productXhour[event_date.getHours()][event_date.getMinutes()/5]+=num_op;
					i_index = event_date.getHours();
					j_index = (event_date.getMinutes()/5);
					} catch(Exception e) { e.printStackTrace(); }
					
				}
			}
			
			Iterator iter = step_vector.iterator();
			double totale_pezzi = 0;
			Date app_date=null;
			if (step_vector.size()>0 && step_vector.firstElement()!=null)
			{
				app_date = ((PerformanceStep)step_vector.firstElement()).get_date();
				System.out.println("APP DATE = "+app_date);
				int count = 0;
				while (iter.hasNext())
				{
					PerformanceStep app_step = (PerformanceStep)iter.next();
					
					System.out.println("STEP "+count+" DATE = "+app_step.get_date());
					// != compares Date references, not times.
					if (app_step.get_date()!=app_date)
					{
						// Minutes and pieces since the previous step are stored on this step,
						// using the previous step's count as the rate; elementAt(count-1) needs
						// count to be at least 1 here.
						app_step.set_totale_minuti_step(Utilities.getMinutesFromDates(app_date,app_step.get_date()));
						System.out.println("set_totale_minuti_step "+Utilities.getMinutesFromDates(app_date,app_step.get_date()));
						app_step.set_totale_pezzi_step(Utilities.moltiplicatoreOrario(Utilities.getMinutesFromDates(app_date,app_step.get_date()))*((PerformanceStep)step_vector.elementAt(count-1)).get_num_pezzi());
						System.out.println("set_totale_pezzi_step "+Utilities.moltiplicatoreOrario(Utilities.getMinutesFromDates(app_date,app_step.get_date()))*((PerformanceStep)step_vector.elementAt(count-1)).get_num_pezzi());
						app_date = app_step.get_date();
						// Records the pieces accumulated before this step, then adds this step's
						// share to the running total.
						app_step.set_totale_pezzi_da_inizio(totale_pezzi);
						System.out.println("set_totale_pezzi_da_inizio "+totale_pezzi);
						totale_pezzi += app_step.get_totale_pezzi_step();
						System.out.println("totale_pezzi "+app_step.get_totale_pezzi_step());
					}
					
					count++;
				}
				
				
			}
			//quando completi il primo ciclo calcola le percentuali
			setProduction(productXhour,i_index,j_index);
			
		}
		}	catch(Exception e){e.printStackTrace();}
		
	}
	//ACQUIRE PROD PERCENT
	public void setProduction(double[][] productXhour,int i_index,int j_index)
	{
		// Requires a non-empty step_vector; otherwise firstElement throws and run's catch prints
		// the error.
		synchronized (syncObj) 
		{
			double app_total = 0;
			double [][]pezziAttesi=new double[24][12];
			double [] pezziOrariAttesi = new double[24];  
			int start_hour = ((PerformanceStep)step_vector.firstElement()).get_hour();
			int start_min = ((PerformanceStep)step_vector.firstElement()).get_minutes();
			int couter_matrix_index = 0;
			int couter_hour_index = 0;
			
			// Setta i pezzi iniziali a 0
			for (int i=0;i<start_hour+1;i++)
				for (int j=0;j<12;j++)
				{
					// A start of 08:10 zeroes 8*12 + 2 = 98 slots, since 08:00 and 08:05 fall
					// before minute 10; both counters then point at slot 98.
					if (i<start_hour || (i==start_hour && j*5<start_min))
					{
						addNext(pezziAttesi,couter_matrix_index,0);
						couter_matrix_index++;
						couter_hour_index++;
						pezziOrariAttesi[i]=0;
					}
				}
			//Prosegue con i pezzi attesi da produzione
			//Calcola i pezzi attesi in tranche da 5 minuti
			double produzione_totale = 0;
			
			for (int j=0;j<step_vector.size();j++)
			{
				PerformanceStep actual_step = (PerformanceStep)step_vector.elementAt(j);
				// The cast applies before the division, so 37.9 minutes gives 37/5 = 7 whole
				// slots.
				int contatore_iterazioni = (int)actual_step.get_totale_minuti_step()/5;
										
				for (int i=0;i<contatore_iterazioni;i++)
				{
					// Each slot adds five minutes' worth of the step's pieces: 120 pieces over 60
					// minutes add 10 per slot, so the total reads 10, 20, 30 and so on.
					produzione_totale += (actual_step.get_totale_pezzi_step()/actual_step.get_totale_minuti_step()*5);
					addNext(pezziAttesi,couter_matrix_index,produzione_totale);
					couter_matrix_index++;
				}
			}
			
			double produzione_step = 0;
			for (int j=0;j<step_vector.size();j++)
			{
				PerformanceStep actual_step = (PerformanceStep)step_vector.elementAt(j);
				int contatore_iterazioni = (int)actual_step.get_totale_minuti_step()/5;
										
				for (int i=0;i<contatore_iterazioni;i++)
				{
					produzione_step = (actual_step.get_totale_pezzi_step()/actual_step.get_totale_minuti_step()*5);
					sumNext(pezziOrariAttesi,couter_hour_index,produzione_step);
					couter_hour_index++;
				}
			}
			
			// Slots after the last step keep the final cumulative total, so the expectation stays
			// flat to midnight.
			completeMatrix(pezziAttesi,couter_matrix_index,produzione_totale);
			completeHourMatrix(pezziOrariAttesi,couter_hour_index,0);
	
	int i=0;
	try
	{
		for (;i<24;i++)
		{
			for (int j=0;j<12;j++)
			{
				percent_prod_oraria[i]+=productXhour[i][j];
			}
		}
		 
		for (int h=0;h<24;h++)
		{
			for (int q=0;q<12;q++)
			{
				// Before the start, the percentage is forced to 0, but actual pieces still enter
				// app_total and so count toward the first expected slots.
				if (h<start_hour || (h==start_hour && q*5<start_min))
				{
					percent_prod[h][q]=0;
					app_total+=productXhour[h][q]; 
				}
				else
				{
					app_total+=productXhour[h][q];
					// Example: 45 actual against 50 expected gives 90; a zero expectation yields
					// Infinity or NaN rather than throwing.
					percent_prod[h][q]=(100*app_total/pezziAttesi[h][q]);
				}
			}
		}
		
		
		for (int u=0;u<24;u++)
		{
			// Example: 12 pieces in an hour against a rate of 10 gives 120.
			percent_prod_oraria[u] = (100*percent_prod_oraria[u]/produttivita_per_ora);
		}
	}
	
	
	catch(Exception e)
	{
		e.printStackTrace();
	}
	}
	
	}
	
	// l'indice scorre la matrice 24x12 (ore x intervalli da 5 minuti)
	private void addNext(double[][] pezziAttesi,int couter_matrix_index,	double produzione_totale)
	{
		// The index runs row by row over 288 slots, so 98 maps to [8][2]; an index of 288 or more
		// throws ArrayIndexOutOfBoundsException.
		pezziAttesi[(couter_matrix_index/12)][(couter_matrix_index%12)]=produzione_totale;
	}
	
	private void sumNext(double[] pezziOrariAttesi,int couter_hour_index,double produzione_step)
	{
		pezziOrariAttesi[(couter_hour_index/12)]+=produzione_step;
	}
	
	private void completeMatrix(double[][] pezziAttesi, int couter_matrix_index,double produzione_totale)
	{
		for (int i=couter_matrix_index;i<288;i++)
		{
			addNext(pezziAttesi,i,produzione_totale);
		}
	}
	
	private void completeHourMatrix(double[] pezziAttesi, int couter_matrix_index,double produzione_step)
	{
		for (int i=couter_matrix_index;i<288;i++)
		{
			sumNext(pezziAttesi,i,produzione_step);
		}
	}
	
	
	/**
	 * Returns the hour part of the string, e.g. "08:30" gives 8.0.
	 */
	private double parseTotHour(String hour)
	{
		String []app_string = hour.split(":");
		return Double.parseDouble(app_string[0]);
	}
	
	/**
	 * A step whose check_date is 0 gets the rate added, as does each later positive step after a
	 * match. At the first positive step with no match, a new step holding the previous count plus
	 * the rate is inserted before it; that shifted step is revisited at i+1 and also gains the
	 * rate. If nothing matches, a step holding the last count plus the rate is appended. An empty
	 * list gets one step holding the rate.
	 */
	private synchronized void aggiungiFrequenza(Date start_date,double produttivita_oraria) 
	{
		try
		{
			//Aggiungiamo la data e i pezzi
			if (start_date!=null)
			{
			if (step_vector.size()!=0)
				{
					boolean is_found = false;
					double app_pezzi = 0;
					for (int i=0;i<step_vector.size();i++)
					{
						PerformanceStep app_step = (PerformanceStep)step_vector.elementAt(i);
						if (app_step.check_date(start_date)==0)
						{
							app_step.add_pezzi(produttivita_oraria);
							is_found = true;
						}
						else if (app_step.check_date(start_date)>0)
						{
							if (is_found)
							{
								app_step.add_pezzi(produttivita_oraria);
								is_found = true;
							}
							else
							{
								PerformanceStep new_step = new PerformanceStep(start_date);
								new_step.set_num_pezzi(app_pezzi+produttivita_oraria);
								step_vector.insertElementAt(new_step,i);
								is_found = true;
							}
						}
						app_pezzi = app_step.get_num_pezzi();
					}
					if (!is_found)
					{
						PerformanceStep new_step = new PerformanceStep(start_date);
						new_step.set_num_pezzi(((PerformanceStep)step_vector.lastElement()).get_num_pezzi()+produttivita_oraria);
						step_vector.add(new_step);
					}
				}
				else
				{
					PerformanceStep new_step = new PerformanceStep(start_date);
					new_step.set_num_pezzi(produttivita_oraria);
					step_vector.add(new_step); 	
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like aggiungiFrequenza but subtracts the rate, so new steps take the previous or last
	 * count minus the rate; on an empty list the new step holds the rate unchanged.
	 */
	private synchronized void rimuoviFrequenza(Date start_date,double produttivita_oraria) 
	{
		try
		{
			if (start_date!=null)
			{
			if (step_vector.size()!=0)
				{
					boolean is_found = false;
					double app_pezzi = 0;
					for (int i=0;i<step_vector.size();i++)
					{
						PerformanceStep app_step = (PerformanceStep)step_vector.elementAt(i);
						if (app_step.check_date(start_date)==0)
						{
							app_step.sub_pezzi(produttivita_oraria);
							is_found = true;
						}
						else if (app_step.check_date(start_date)>0)
						{
							if (is_found)
							{
								app_step.sub_pezzi(produttivita_oraria);
								is_found = true;
							}
							else
							{
								PerformanceStep new_step = new PerformanceStep(start_date);
								new_step.set_num_pezzi(app_pezzi-produttivita_oraria);
								step_vector.insertElementAt(new_step,i);
								is_found = true;
							}
						}
						app_pezzi = app_step.get_num_pezzi();
					}
					if (!is_found)
					{
						PerformanceStep new_step = new PerformanceStep(start_date);
						new_step.set_num_pezzi(((PerformanceStep)step_vector.lastElement()).get_num_pezzi()-produttivita_oraria);
						step_vector.add(new_step);
					}
				}
				else
				{
					PerformanceStep new_step = new PerformanceStep(start_date);
					new_step.set_num_pezzi(produttivita_oraria);
					step_vector.add(new_step); 	
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the parsed document, or null when the string is null or empty or fails to parse.
	 */
	private Document getDocument(String xml_doc)
	{

		System.out.println("getDocument!!!");
		Document doc = null;		 
		
		try
		{
			if (xml_doc != null && !xml_doc.equals(""))
			{
				// Removes the encoding declaration and every CR, LF and tab, including any inside
				// text values, before encoding the text as UTF-8 bytes.
				xml_doc = xml_doc.replace("encoding=\"UTF-8\"", "");
				xml_doc = xml_doc.replaceAll("\\r", "");
				xml_doc = xml_doc.replaceAll("\\n", "");
				xml_doc = xml_doc.replaceAll("\\t", "");
				
				InputStream oInputStream = null;
				SAXBuilder oBuilder = null;
				try
				{
					oInputStream = new ByteArrayInputStream(xml_doc.getBytes("UTF-8"));
					
					
					oBuilder = new SAXBuilder();
					// External general and parameter entities are not resolved.
					oBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					oBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

					doc = oBuilder.build(oInputStream);
					
					oInputStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return doc;
				}
				finally
				{
					if (oInputStream != null)
					{
						oInputStream.close();
						oInputStream = null;
					}
					if (oBuilder != null)
					{
						oBuilder = null;				
					}
				}
			}				

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return doc;
	}

}
