/*
 * Lists the relay lines of a Product, one row per line: number, name, remaining time, an
 * off/on/auto radio group and a program button. Rows are recycled through a Holder. The radio
 * group's tag is reset to the row position on every bind so that its listener knows which line
 * changed. The adapter itself never writes into mRSD. When the user picks a state that differs
 * from the stored one, it sends MSG_UPDATE_TRANSMIT_BUTTON with the keys "numWire" and "state" to
 * the parent handler.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblshared.Product;

public class LightListAdapter  extends ArrayAdapter<RelayLine>  {
	private Context mContext ;
	private int mLayoutResourceId ;
	
	private Product			mPrdTrt		=	null ;
	private Handler			mParentHandler	=	null ;
	private boolean			mGrayed		=	false ;
	/**
	 * Value of Message.what for state-change notices sent to the parent handler.
	 */
	public static	final	int		MSG_UPDATE_TRANSMIT_BUTTON	=	0x301 ;

	public LightListAdapter(Context Context, int layoutResourceId, fr.welmevio.wfblshared.Product PrdTrt, Handler aParent ) {	
		// The array given to super comes from the product passed here, but getCount and getView
		// read mPrdTrt, which setCpyAutomat can replace.
		super(Context, layoutResourceId, PrdTrt.mRD.mLines) ;
		
		mContext = Context;
		mLayoutResourceId = layoutResourceId;
		mPrdTrt	=	PrdTrt ;
		mParentHandler	=	aParent ;
	}
	
    public int getCount() {
        return mPrdTrt.mRD.mLines.length ;
    }  
	
    /**
     * Replaces the product used by getView and getCount. The list only shows the new product once
     * the adapter is refreshed.
     */
    public void setCpyAutomat( Product CpyAutomat) {
    	mPrdTrt		=	CpyAutomat ;
    }
    
    public void setGrayed( boolean gray) {
        mGrayed = gray ;
        
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder = null;
        // setGrayed takes effect only as rows are bound: light gray text when grayed, black
        // otherwise.
        int c 	=	mGrayed ? Color.LTGRAY : Color.BLACK ;

        if(row == null)
        {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            
            holder = new Holder();
            holder.tvNum = (TextView) row.findViewById(R.id.numLigneTextView);
            holder.etNom = (EditText) row.findViewById(R.id.nomLigneEditText);
            holder.tvDuree = (TextView) row.findViewById(R.id.dureeLigneTextView);
            holder.rgOffOnAuto = (RadioGroup) row.findViewById(R.id.offOnAutoRadioGroup);
            holder.btProgram = (Button) row.findViewById(R.id.programButton);
            // The program button is tagged with the radio group's view id.
            holder.btProgram.setTag( Integer.valueOf( holder.rgOffOnAuto.getId()));
            
            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }
        
        
        holder.tvNum.setTextColor(c) ;
        holder.etNom.setTextColor(c) ;
        holder.tvDuree.setTextColor(c) ;
        // The radio buttons are not cached in Holder, so they are looked up on every bind.
        RadioButton Rbt	=	(RadioButton) row.findViewById(R.id.offRadioButton);
        Rbt.setTextColor(c) ;
        RadioButton Rbt1	=	(RadioButton) row.findViewById(R.id.onRadioButton);
        Rbt1.setTextColor(c) ;
        RadioButton Rbt2	=	(RadioButton) row.findViewById(R.id.autoRadioButton);
        Rbt2.setTextColor(c) ;
        holder.btProgram.setTextColor(c) ;
        
        // Set on every bind because a recycled row may now show a different position.
        holder.rgOffOnAuto.setTag( Integer.valueOf(position));
        

        // Detaching the listener keeps the check() calls below, which restore the stored state,
        // from running it.
        holder.rgOffOnAuto.setOnCheckedChangeListener(null) ;
        
        // The shown number is 1-based: position 0 displays "1.".
        holder.tvNum.setText(String.format("%d.", position+1)) ;
        holder.etNom.setText(mPrdTrt.mRD.mLines[position].getName());
        // The value is split by 60 into two zero-padded fields: 125 gives "02:05". At 0 the field
        // is hidden but its text is still set, to "00:00".
        int duree = mPrdTrt.mRSD.getTimeLeft(position);
        if(duree == 0)
        {
            holder.tvDuree.setVisibility(View.INVISIBLE);
        }
        else{
        	holder.tvDuree.setVisibility(View.VISIBLE);
        }
        holder.tvDuree.setText(String.format("%02d:%02d", duree/60, duree%60));
        
        // State code 0 maps to off and 1 to on; any other code maps to auto.
        if ( mPrdTrt.mRSD.getState(position) == 0) {
        	holder.rgOffOnAuto.check(R.id.offRadioButton); 
        } else if ( mPrdTrt.mRSD.getState(position) == 1) {
        	holder.rgOffOnAuto.check(R.id.onRadioButton); 
        } else {
        	holder.rgOffOnAuto.check(R.id.autoRadioButton); 
        }
        
        holder.btProgram.setEnabled(mPrdTrt.mRSD.getState(position) != 0);

        holder.rgOffOnAuto.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The line index comes from the tag set during binding, not from the captured
				// position.
				Integer	numWire		=	(Integer) group.getTag() ;
				View	parent		=	(View) group.getParent() ;
				Button	paramButton	=	(Button) parent.findViewById(R.id.programButton) ;
				
				// The program button follows the selection and is enabled unless the choice is
				// off.
				paramButton.setEnabled(checkedId != R.id.offRadioButton) ;
				
				int stateOld 	= 	mPrdTrt.mRSD.getState(numWire) ;
				
				// Uses the same mapping as binding: off to 0, on to 1, and anything else to 2.
				int		stateNew	=	-1 ;
				if ( checkedId == R.id.offRadioButton) {
					stateNew	=	0 ;
				}
				else if ( checkedId == R.id.onRadioButton) {
					stateNew	=	1 ;
				}
				else {
					stateNew	=	2 ;
				}
				// ne signaler au parent que les vrais changements d'etat
				if ( stateNew != stateOld) {
					// Message.obtain with the parent handler sets it as target, so sendToTarget
					// queues the message there.
					Message msg= Message.obtain( mParentHandler);
	                msg.what	=	MSG_UPDATE_TRANSMIT_BUTTON ;
	                Bundle result= new Bundle( 1);
	                result.putInt("numWire", numWire) ;
	                result.putInt("state", stateNew ) ;
	                msg.setData(result) ;
	        		msg.sendToTarget() ;	
				}
			}
		    
		    
		    });

        return row;
    }
    
    /**
     * Caches a row's views in the row tag so that recycled rows skip the findViewById lookups for
     * these fields.
     */
    static class Holder
    {
        TextView tvNum;
        EditText etNom;
        TextView tvDuree;
        
        RadioGroup rgOffOnAuto;
        
        Button btProgram;
    }
}
