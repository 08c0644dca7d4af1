package com.torbevex.neural.reports;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.jdom.Element;

/**
 * Questo processo server a calcolare per ogni 5 min. di ogni ora della giornata
 * il numero di pezzi prodotti (“operation”), al fine di creare il grafico della produzione di pezzi
 *
 * @see javax.naming.InitialContext
 */

public class PieceEventThread extends Thread {

	private static javax.naming.InitialContext _iContext;
	
	private MachinePerformanceThread macFather;
        /**
         * One cell per 5-minute slot, indexed [hour][minute/5], so 14:37 lands in [14][7].
         */
        private  double [][ ] productXhour;
        private List row_list;
        private SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm:ss");

        public PieceEventThread( int typeEvent, String selectQuery )
	{
                productXhour = new double[24][12];
                for( int i=0; i<24; i++ ) for( int j=0; j<12; j++ ) productXhour[i][j] = 0;
	}

        public PieceEventThread( List list )
	{
                row_list = list;
                productXhour = new double[24][12];
                for( int i=0; i<24; i++ ) for( int j=0; j<12; j++ ) productXhour[i][j] = 0;
	}

	/**
	 * Must be called before start, otherwise the grid is built and then discarded.
	 */
	public void setFather( MachinePerformanceThread mac )
	{
		macFather = mac;
	}
	
	public void run()
	{
                try{
		// These end up as the slot of the last row parsed successfully, not of the latest time.
		// They stay 0,0 when no row parses.
		int i_index=0, j_index=0;
                if( row_list != null && row_list.size() != 0 ) // Se ci sono righe da elaborare
                {
                    Iterator iter = row_list.iterator();

                    // si scandiscono tutte le righe di pezzi del result set
                    while ( iter.hasNext() )
                    {
                            Element row_element = (Element)iter.next();
                            try {
                            // A missing child or an unparsable value throws here, and the row is
                            // skipped without touching the grid or the indices.
                            double num_op = Double.parseDouble( row_element.getChildText("OPERATIONS") );
                            // Only hour and minute are used; the date part is ignored.
                            Date event_date = simpleFormat.parse(row_element.getChildText("EVENT_TIME"));
                            // si aggiorna il campo dell'array associato al tempo dell'evento aggiungendo il numero di oprazioni
                            productXhour[event_date.getHours()][event_date.getMinutes()/5] += num_op;
                            i_index = event_date.getHours();
                            j_index = event_date.getMinutes()/5;
                            } catch( Exception e ) { e.printStackTrace(); }
                    }
                }
                // Called even with an empty or null list, passing an all-zero grid.
                if( macFather != null )
		macFather.setProduction( productXhour, i_index, j_index );

                } catch( Exception e ) { e.printStackTrace(); }

		
	}
}
