/*
 * Holds one named record's values, set one by one through setters: near, start and end dates, two
 * Br dates and an hourly productivity figure. No field is checked or derived; each getter returns
 * exactly what its setter last stored, and a date never set reads back as null.
 */
package com.torbevex.neural.reports;

import java.util.Date;

public class  ResultSetElement
{
	private String name;
	private Date   near_date;
	private Date   start_date;
        private Date   end_date;
        /**
         * Stays 0.0 until set_produttivita_oraria is called.
         */
        private double   produttivita_oraria;

        //variabili usate nel caso di attivita' legata al tempo
        private Date   startBr_date;
        private Date   endBr_date;

	
	public ResultSetElement( String name )
	{
		this.name = name;
	}
	
	public void set_near_date( Date date )
	{
		near_date = date;
	}	
	
	public void set_start_date( Date date )
	{
		start_date = date;
	}

        public void set_end_date( Date date )
	{
		end_date = date;
	}	

	public void set_produttivita_oraria( double produt )
	{
		produttivita_oraria = produt;
	}

	public void set_startBr_date( Date date )
	{
		startBr_date = date;
	}
 
	public void set_endBr_date( Date date )
	{
		endBr_date = date;
	}
	
	/**
	 * Returns the stored Date object itself, so a caller that mutates it also changes this
	 * element.
	 */
	public Date get_near_date()
	{
		return near_date;
	}
	
	public Date get_start_date()
	{
		return start_date;
	}

        public Date get_end_date()
	{
		return end_date;
	}


        public double get_produttivita_oraria()
	{
		return produttivita_oraria;
	}

        public Date get_startBr_date()
	{
		return startBr_date;
	}

        public Date get_endBr_date()
	{
		return endBr_date;
	}
}
