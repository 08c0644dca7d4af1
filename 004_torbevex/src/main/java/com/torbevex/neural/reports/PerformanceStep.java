package com.torbevex.neural.reports;

import java.util.Date;

/**
 * Classe che tiene il totale dei pezzi per ogni singolo step (5 minuti) di una determinata macchina nel singolo giorno, 
 * inoltre memorizza la data di quello step
 */


public class PerformanceStep
{
	/**
	 * Every accessor is synchronized on the step, so counters updated by one thread and read by
	 * another stay consistent. Fields start at 0 and the date is kept as given, not copied.
	 */
	private Date    the_date;
	private double  num_pezzi, production_event;

        //variabili usate quando si tratta dei dati sull'attivita
        private double  totale_pezzi_da_inizio;
        private double  totale_pezzi_step;
        private double  totale_minuti_step;
	
	/**
	 * Costruttore della classe PerformanceStep 
	 * @param date   oggetto Date che identifica cronologicamente questo step
	 * @see Date
	 */
	
	
	public PerformanceStep(Date date)
	{
		// A null date is accepted here, but it makes get_hour, get_minutes and check_date throw
		// NullPointerException.
		the_date = date;
		num_pezzi = 0;
                production_event = 0;
	}
	
	/**
	 * Metodo di modifica della proprieta' num_pezzi ( relativa al singolo activity event )
	 * @param pezzi  double  numero di pezzi
	 */
	
	public synchronized void set_num_pezzi( double pezzi )
	{
		// Overwrites whatever add_pezzi and sub_pezzi have accumulated so far.
		num_pezzi = pezzi;
	}
	
	/**
	 * Metodo di incremento della proprieta' num_pezzi (il totale dei pezzi per quello step )
	 * @param pezzi  double  numero di pezzi
	 */
	
	
	public synchronized void add_pezzi( double pezzi )
	{
		num_pezzi += pezzi;
	}
	
	/**
	 * Metodo di decremento della proprieta' num_pezzi (il totale dei pezzi per quello step )
	 * @param pezzi  double  numero di pezzi
	 */	
	
	public synchronized void sub_pezzi( double pezzi )
	{
		// There is no lower bound, so the total can go negative.
		num_pezzi -= pezzi;
	}

	/**
	 * Metodo di incremento della proprieta' production_event (la pezzi prodotti per quello step dal singolo produzione event evento )
	 * @param pezzi  double  numero di pezzi
	 */

        public synchronized void add_production( double pezzi )
	{
		// Kept apart from num_pezzi; neither total is derived from the other here.
		production_event += pezzi;
	}
	
	/**
	 * Metodo che restituisce il valore del numero di pezzi
	 * @return double.  Numero di pezzi
	 */
	
	public synchronized double get_num_pezzi()
	{
		return num_pezzi;
	}

        /**
	 * Metodo che restituisce il valore della produzione di pezzi per determinato event
	 * @return double.  Numero di pezzi
	 */

        public synchronized double get_production()
	{
		return production_event;
	}

        
	/**
	 * Metodo che restituisce la data di questo step
	 * @return Date.  Data di questo step
	 * @see  Date
	 */	
	
	
	public synchronized Date get_date()
	{
		return the_date;
	}
	
	/**
	 * Metodo che restituisce l'ora contenuta in questo step
	 * @return int.  ora di questo step
	 */
	
	
	public synchronized int get_hour()
	{
		// Hour 0-23 (and minute 0-59 below) of the stored date, in the default time zone.
		return the_date.getHours();
	}
	
	/**
	 * Metodo che restituisce il minuto contenuta in questo step
	 * @return int.  minuto di questo step
	 */	
	
	public synchronized  int get_minutes()
	{
		return the_date.getMinutes();
	}
	
	

	/**
	 * Metodo che controlla la relazione cronologica tra la data di questo step e altra data ( passata come parametro )
	 * @return int.  La diversa' tra le date
	 */

	public synchronized int check_date( Date date )
	{
		// Only the sign matters: negative when this step is earlier than date, 0 when equal,
		// positive when later.
		return the_date.compareTo(date);
	}

        /**
	 * Metodo che imposta il dato del totale dei pezzi prodotti da inizio lavoro
         * @param totale_pezzi_da_inizio  double con il dato del totale dei pezzi
	 */
	public synchronized void set_totale_pezzi_da_inizio( double totale_pezzi_da_inizio ) {
            // These three totals are independent of num_pezzi and production_event; this class
            // only stores and returns them.
            this.totale_pezzi_da_inizio = totale_pezzi_da_inizio;
        }

        /**
	 * Metodo che imposta il dato del totale dei pezzi di uno step
         * @param totale_pezzi_step  double con il dato del totale dei di uno step
	 */
        public synchronized void set_totale_pezzi_step( double totale_pezzi_step ) {
            this.totale_pezzi_step = totale_pezzi_step;
        }

        /**
	 * Metodo che imposta il dato del totale dei minuti per producreun pezzo
         * @param totale_minuti_step  double con il dato del totale dei minuti di uno step
	 */
        public synchronized void set_totale_minuti_step( double totale_minuti_step ) {
            this.totale_minuti_step = totale_minuti_step;
        }

        /**
	 * Metodo che restituisce il dato del totale dei pezzi prodotti da inizio lavoro
         * @return double con il dato del totale dei pezzi
	 */
	public synchronized double get_totale_pezzi_da_inizio() {
            return totale_pezzi_da_inizio;
        }

        /**
	 * Metodo che restituisce il dato del totale dei pezzi di uno step
         * @return double con il dato del totale dei di uno step
	 */
        public synchronized double get_totale_pezzi_step() {
            return totale_pezzi_step;
        }

        /**
	 * Metodo che restituisce il dato del totale dei minuti per producre un pezzo
         * @return double con il dato del totale dei minuti di uno step
	 */
        public synchronized  double get_totale_minuti_step() {
            return totale_minuti_step;
        }
}
