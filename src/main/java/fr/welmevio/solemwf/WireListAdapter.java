package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.wfblbases.RelaySlot;

/**
 * This adapter shows every slot of a line, used or not, since getCount returns the full array
 * length.
 */
public class WireListAdapter extends ArrayAdapter<RelaySlot> {
	/**
	 * contexte de l'application pour accéder à quelques fonctions du système
	 * (accès au layout...)
	 */
	private Context mContext;
	/**
	 * valeur communiquée par l'appelant stockée en variable privée pour 
	 * pouvoir par la suite l'utiliser dans les appels des fonctions système
	 */
	private int mLayoutResourceId;
	/**
	 * tableau des créneaux horaires communiqué par l'appelant
	 */
	private RelaySlot[] mSlotTbl = null;
	
	/**
	 * permet la liaison entre l'affichage et la data de façon  à ce que la liste des créneaux
	 * horaires d'un programme s'affiche de façon précise. 
	 */
	static class Holder {
		TextView tvFromTime;
		TextView tvUptoTime;
		TextView[] tvRunningDays = new TextView[7];
	}

	/**
	 * The context must be an Activity, because getView casts it to get the layout inflater.
	 */
	public WireListAdapter(Context context, int layoutResourceId, RelaySlot[] slotTbl) {
		super(context, layoutResourceId, slotTbl);
		mContext = context;
		mLayoutResourceId = layoutResourceId;
		mSlotTbl = slotTbl;
	}

	@Override
	public int getCount() {
		return mSlotTbl.length;
	}

	/**
	 * Fonction appelée par la liste des créneaux horaires d'une ligne.
	 * Il s'agit de la mise à jour d'un champ de la liste.
	 * Si le champ n'existe pas, le layout est instancié.
	 * Le champ est rempli avec les données de mSlotTbl.
	 */@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;
        // Rows are recycled. A row is inflated once, and its views are kept in a Holder stored as
        // the row tag for reuse.
        if(row == null) {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new Holder();
            holder.tvFromTime = (TextView) row.findViewById(R.id.fromTimeTextView);
            holder.tvUptoTime = (TextView) row.findViewById(R.id.uptoTimeTextView);
            // Bit i of the days mask drives view idDays[i], so this order must match the bit
            // order.
            int[] idDays = { R.id.luTextView, R.id.maTextView, R.id.meTextView,
	                R.id.jeTextView, R.id.veTextView, R.id.saTextView,
	                R.id.diTextView };
            for (int i = 0; i < holder.tvRunningDays.length; i++) {
                holder.tvRunningDays[i] = (TextView) row.findViewById(idDays[i]);
            }
            row.setTag(holder);
        }
        else {
            holder = (Holder)row.getTag();
        }
		int[] fromTime = new int[1];
		int[] uptoTime = new int[1];
		// Only fromTime decides whether a slot is unused (value 1440); uptoTime is not checked.
		mSlotTbl[position].getTime(fromTime, uptoTime);
		
		// affichage adéquat selon le type d'horaire 
		if (fromTime[0] == 1440) {
			// valeur invalide : juste des traits
			holder.tvFromTime.setText("-- : --");
			holder.tvUptoTime.setText("-- : --");
            // The day views are hidden here and made visible again below, because a recycled row
            // may come from the other branch.
            for (int i = 0; i < 7; i++) {
            	holder.tvRunningDays[i].setVisibility(View.INVISIBLE);
            }
		}
		else {
			// si l'utilisateur a choisi le format 24h
			if (DateFormat.is24HourFormat(mContext)) {
				// valeur valide en 24h
				holder.tvFromTime.setText(String.format("%02d:%02d", fromTime[0] / 60, fromTime[0] % 60));
				// 24-hour example: 545 minutes shows as "09:05".
				holder.tvUptoTime.setText(String.format("%02d:%02d", uptoTime[0] / 60, uptoTime[0] % 60));
			}
			else {
				// valeur valide en 12h (AM/PM)
				int hours = fromTime[0] / 60;
				// 12-hour example: 810 minutes is 13:30 and shows as "01:30 PM". 0 shows as "12:00
				// AM" and 720 as "12:00 PM".
				int minutes = fromTime[0] % 60;
	 			String ampm;
	 			// elle démarre avant midi
	 			if (hours < 12)
	 				ampm = "AM";
	 			else {
	 				ampm = "PM";
	 				hours = hours - 12;
	 			}
	 			// l'heure 0 s'affiche 12
	 			holder.tvFromTime.setText(String.format("%02d:%02d %s", ((hours == 0) ? 12 : hours), minutes, ampm));
	 			hours = uptoTime[0] / 60;
				minutes = uptoTime[0] % 60;
	 			// elle se termine avant midi
	 			if (hours < 12)
	 				ampm = "AM";
	 			else {
	 				ampm = "PM";
	 				hours = hours - 12;
	 			}
	 			// l'heure 0 s'affiche 12
	 			holder.tvUptoTime.setText(String.format("%02d:%02d %s", ((hours == 0) ? 12 : hours), minutes, ampm));
			}

            int runningDays = mSlotTbl[position].getDays();
            // les champs représentant les jours
            for (int i = 0; i < 7; i++) {
            	// Only the low seven bits are read. For example, 0x05 colours the first and third
            	// day views green and the others black.
            	holder.tvRunningDays[i].setVisibility(View.VISIBLE);
            	// si le jour i est concerné, il est en vert
                if ((runningDays & 0x01) != 0)
                	holder.tvRunningDays[i].setTextColor(Color.GREEN);
                else
                	holder.tvRunningDays[i].setTextColor(Color.BLACK);                	
                // le bit de poids faible correspond au jour i, on passe ensuite
                // au jour suivant
                runningDays = runningDays >> 1;
            }
		}
		
		return row;
	}

}
