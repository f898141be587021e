/*
 * Builds and checks the framed binary messages exchanged with a device, then decodes the replies
 * into shared Android Bundles. Each request frame holds a command byte, a data length, a sub-index
 * byte, the data and a two-byte checksum. Each reply carries the request's command byte plus one.
 * Callers pass each reply to checkAnswer, which records any error code in the shared error list,
 * and then to manageAnswer, which dispatches on the command and fills the info bundle or calls the
 * status and config hooks.
 */
package fr.welmevio.solemwf.com;

import android.os.Bundle;

import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

public class BinDevice {

	/**
	 * Filled by reply decoding: keys "adressemac", "hardware", "software", "numeroserie", "nom"
	 * and "bluetoothkey".
	 */
	private Bundle mInfoBundle;
	private Bundle mStatusBundle;
	/**
	 * Collects each nonzero checkAnswer result as a decimal string and is never cleared here, so
	 * it grows across exchanges.
	 */
	private ArrayList<String> mErrorsArray;

	public static final byte CMD_ID = (byte) 0x01;
	public static final byte CMD_SET_TIME = (byte) 0x03;
	public static final byte CMD_WRITE_NAME = (byte) 0x0B;
	public static final byte CMD_WRITE_CONFIG_NR = (byte) 0x07;
	public static final byte CMD_READ_CONFIG_NR = (byte) 0x09;
	public static final byte CMD_MANUAL = (byte) 0x05;
	public static final byte CMD_STATUT = (byte) 0x0D;
	public static final byte CMD_INSTALL_NAME = (byte) 0xF3;
	public static final byte CMD_MODE_INSTALL = (byte) 0xF5;
	public static final byte CMD_INSTALL_CODE = (byte) 0xF7;
	public static final byte CMD_INSTALL_END = (byte) 0xF9;
	public static final byte CMD_BOOTLOADER = (byte) 0xF1;
	public static final byte CMD_STATUT_9_12 = (byte) 0x29;
	public static final byte CMD_MANUAL_9_12 = (byte) 0x2B;
	public static final byte CMD_WRITE_CONFIG_IP_IS = (byte) 0x11;
	public static final byte CMD_READ_CONFIG_IP_IS = (byte) 0x13;
	public static final byte CMD_WR_OL = (byte) 0x15;
	public static final byte CMD_RESET_VALVE_IS = (byte) 0x19;
	public static final byte CMD_RD_OL = (byte) 0x17;
	public static final byte CMD_RD_STAT_OL = (byte) 0x1B;
	public static final byte CMD_MAN_OL = (byte) 0x1D;
	public static final byte CMD_WR_CONFIG_BRUM = (byte) 0x23;
	public static final byte CMD_MAN_BRUM = (byte) 0x21;
	public static final byte CMD_RD_CONFIG_BRUM = (byte) 0x25;
	public static final byte CMD_MODE_NR = (byte) 0x27;
	
	public static final byte ERR_UNKNOWN_CMD = (byte) 0x04;
	
	public static final int MAX_LENGHT_NAME = 15;

	protected static final int INDEX_CODE = 0;
	protected static final int INDEX_LENGTH = 1;
	protected static final int INDEX_IT = 2;
	protected static final int INDEX_DATA = 3;
	/**
	 * Frame bytes other than data: code, length, sub-index and the two checksum bytes, so a frame
	 * with three data bytes is eight bytes long.
	 */
	protected static final int ENCAP_LENGTH = 5;
	/**
	 * Compared against the sub-index byte read unsigned (0xF0) to detect a refusal reply whose
	 * single data byte is the device's error code.
	 */
	protected static final int ERROR_NACK = 240;
	protected static final int ERROR_LG = 241;
	protected static final int ERROR_DATA = 242;
	protected static final int ERROR_ANSWER = 243;
	protected static final int ERROR_CHECKSUM = 244;


	public BinDevice() {
		mInfoBundle = new Bundle();
		mStatusBundle = new Bundle();
		mErrorsArray = new ArrayList<String>(1);
	}
	

	public ArrayList<String> getErrorsArray() {
		return mErrorsArray;
	}

	public Bundle getInfoBundle() {
		return mInfoBundle;
	}

	public Bundle getStatusBundle() {
		return mStatusBundle;
	}

	/**
	 * Combines three bytes, most significant first, into an unsigned 24-bit value: 0x12, 0x34,
	 * 0x56 gives 0x123456.
	 */
	public int bytes2bigendian(byte high, byte middle, byte low) {
		int r = low&0xFF;
		r += (middle<<8)&0xFF00;
		r += (high<<16)&0xFF0000;
		return r;
	}

	protected static void updateChecksum(ArrayList<byte[]> trames) {
		for(byte[] trame : trames) {
			updateChecksum(trame);
		}

	}
	/**
	 * Recomputes the checksum into the frame's last two bytes and compares the result with the
	 * bytes that were there. A mismatching frame is left holding the computed sum. Frames of two
	 * bytes or fewer report false.
	 */
	protected static boolean isChecksumValid(byte[] trame) {
		boolean bRet =false;
		if (trame.length > 2) {
			byte previousLow = trame[trame.length-2];
			byte previousHigh = trame[trame.length-1];
			updateChecksum(trame);
			if ((previousLow == trame[trame.length-2]) && (previousHigh == trame[trame.length-1])) {
				bRet = true;
			}
			else {
				bRet = false;
			}
		}
		return bRet;
	}
	/**
	 * Sums every byte except the last two as unsigned values, then stores the low byte of the sum
	 * followed by the high byte. For {0x01, 1, 0, 2} the sum is 4, giving 0x04, 0x00. Sums of
	 * 65536 or more lose their upper bits.
	 */
	protected static void updateChecksum(byte[] trame) {
		int checksum = 0;

		for (int i=0;i<trame.length-2;i++) {
			int temp = trame[i];
			temp = temp&0xFF;
			checksum += temp;
		}

		trame[trame.length-2] = (byte) (checksum%256);
		trame[trame.length-1] = (byte) (checksum/256);

	}

	protected static int intValue(byte high, byte low) {
		int val = low & 0xFF;

		val += (high<<8) & 0xFF00;

		return val;
	}

	protected static int int3Value(byte value_high, byte value_middle, byte value_low) {
		int val = value_low & 0xFF;
		val += (value_middle<<8) & 0xFF00;
		val += (value_high<<16) & 0xFF0000;

		return val;		
	}

	protected static int byteValue(byte b) {
		int r = b;
		r = r & 0xFF;
		return r;

	}
	/**
	 * Valve counts 9 and 12 use the alternate manual command, which manageAnswer decodes as a
	 * 7-byte status instead of 6.
	 */
	protected byte getManualCmd(int nb_station) {
		byte cmd;
		cmd = 0x05; // default
		if ((nb_station == 9) || (nb_station == 12)) {
			cmd = 0x2B;
		}
		return cmd;
	}
	protected byte getStatusCmd(int nb_station) {
		byte cmd;
		cmd = 0x0D; // default
		if ((nb_station == 9) || (nb_station == 12)) {
			cmd = 0x29;
		}
		return cmd;
	}
	/**
	 * Three frames, with sub-index 0, 1 and 2, request the identity, the name and the status.
	 * identificationAnswer needs the sub-index 0 reply first because sub-index 2 reads back the
	 * serial number built from it.
	 */
	public ArrayList<byte[]> identificationRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();

		trames.add(new byte[]{CMD_ID, 1, 0, 0, 0, 0});
		trames.add(new byte[]{CMD_ID, 1, 0, 1, 0, 0});
		trames.add(new byte[]{CMD_ID, 1, 0, 2, 0, 0});

		updateChecksum(trames);
		return trames;
	}

	public ArrayList<byte[]> setTimeRequest() {
		Calendar now = Calendar.getInstance();
		
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		// Year is sent as an offset from 1900 and month as 1 to 12, because Calendar months start
		// at 0. Each field is truncated to one byte.
		trames.add(new byte[]{CMD_SET_TIME, 6, 0, (byte) (now.get(Calendar.YEAR)-1900), (byte) (now.get(Calendar.MONTH)+1), (byte) now.get(Calendar.DATE), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), 0,0});


		updateChecksum(trames);
		return trames;
	}


	public ArrayList<byte[]> writeNameRequest(String name) {

		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		// The name must encode to at most MAX_LENGHT_NAME bytes to fit in the zero-filled data
		// field. Shorter names leave trailing zeros, which the name decoder treats as the end.
		byte[] nameToTransmit = name.getBytes();
		trames.add(new byte[]{CMD_WRITE_NAME, MAX_LENGHT_NAME, 0, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0, 0,0});
		System.arraycopy(nameToTransmit, 0, trames.get(0), INDEX_DATA,nameToTransmit.length);
		updateChecksum(trames);
		return trames;
	}


	public ArrayList<byte[]> bootloaderRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_BOOTLOADER, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}

	public ArrayList<byte[]> installNameRequest(String name) {

		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();
		trames.add(new byte[]{CMD_INSTALL_NAME, MAX_LENGHT_NAME, 0, 0,0,0,0,0,0,0,0,0,0,0,0,0,0,0, 0,0});
		System.arraycopy(nameToTransmit, 0, trames.get(0), INDEX_DATA,nameToTransmit.length);
		updateChecksum(trames);
		return trames;
	}

	public ArrayList<byte[]> installCodeRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_INSTALL_CODE, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}

	public ArrayList<byte[]> modeInstallRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		trames.add(new byte[]{CMD_MODE_INSTALL, 0, 0, 0, 0});
		updateChecksum(trames);
		return trames;
	}

	public ArrayList<byte[]> installEndRequest(int key) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		// Splits the key most significant byte first, the same order installCodeAnswer reads it
		// back with bytes2bigendian.
		trames.add(new byte[]{CMD_INSTALL_END, 3, 0, (byte) (key>>16), (byte) (key>>8), (byte) key, 0, 0});
		updateChecksum(trames);
		return trames;
	}

	private void installCodeAnswer(byte[] answer) {
		Bundle infoBundle = this.getInfoBundle();

		try {
			// Only sub-index 0 carries the 24-bit key. Any exception from a short reply is
			// swallowed and the bundle left unchanged.
			switch (answer[INDEX_IT]) {
			case 00:
				int code = bytes2bigendian(answer[INDEX_DATA],answer[INDEX_DATA+1],answer[INDEX_DATA+2]);
				infoBundle.putInt("bluetoothkey", code);
				break;
			}
		}

		catch(Exception e) {}
	}

	protected void identificationAnswer(byte[] answer) {
		int nbValves = 0;
		int serialNumber = 0;
		Bundle infoBundle = this.getInfoBundle();
		try {
			int pos = INDEX_DATA;
			switch (answer[INDEX_IT]) {
			case 0x00:
				
				// Evaluation order of pos++ reads data bytes 3 to 8 in sequence as the six MAC
				// address bytes.
				String macAdr = String.format("%02X%02X%02X%02X%02X%02X",answer[pos++],answer[pos++],answer[pos++],answer[pos++],answer[pos++],answer[pos++]);

				infoBundle.putString("adressemac", macAdr);
				
				serialNumber = byteValue(answer[pos++]);
				
				nbValves = byteValue(answer[pos++]);

				infoBundle.putString("hardware", String.format("%c",answer[pos++]));

				infoBundle.putString("software", String.format("%d.%d",answer[pos++],answer[pos++]));

				// The serial number is serial byte, valve count, the last six hex digits of the
				// MAC and two more bytes, all in hex. Sub-index 2 parses its first four digits
				// back.
				infoBundle.putString("numeroserie", String.format("%02X%02X%s%02X%02X",serialNumber,nbValves,macAdr.substring(6),answer[pos++],answer[pos++]));

				break;
			case 0x01:
				int lg = 0;
				// Reads the name from data offset 3 up to index 17, which is at most 15 bytes,
				// stopping at the first zero byte.
				for (int i=INDEX_DATA;i<18;i++) {
					if (answer[i]==0) {
						break;
					}
					lg++;
				}
				byte[] nameByte = new byte[lg];
				System.arraycopy(answer, INDEX_DATA, nameByte,0,nameByte.length);
				try {
					String name = new String(nameByte,"UTF-8");
					infoBundle.putString("nom", name);
				} catch (UnsupportedEncodingException e) {
				}


				break;
			case 0x2:
				// Needs "numeroserie" from an earlier sub-index 0 reply. Without it the call
				// throws and the catch below drops the status.
				String strTypeFromSn = infoBundle.getString("numeroserie").substring(0, 2);
				int typeFromSn = Integer.parseInt(strTypeFromSn, 16);
				String strNbVavlesFromSn = infoBundle.getString("numeroserie").substring(2, 4);
				int nbValvesFromSn = Integer.parseInt(strNbVavlesFromSn, 16);
				// status length depends on product type and valve count
				int length;
				// For example, serial "220C…" gives type 0x22 = 34 and 12 valves, hence 7 status
				// bytes. Serial "42…" gives type 66 and 9 bytes.
				if (typeFromSn == 66) {
					length = 9;
				}
				else if ((typeFromSn == 34) && ((nbValvesFromSn == 9)||(nbValvesFromSn == 12))) {
					length = 7;
				}
				else {
					length = 6;
				}
				byte[] statut = new byte[length];
				System.arraycopy(answer, INDEX_DATA, statut, 0, statut.length);
				statusAnswer(statut);
				break;

			}
		}

		catch(Exception e) {}
	}
	
    protected int checkAnswer(byte[] request, byte[] answer) {
        int error = 0;
        // Length is checked before the checksum so frames too short to hold the header and
        // checksum fail with ERROR_LG.
        if (answer.length < ENCAP_LENGTH) {
            error = ERROR_LG;
        }
        else if (!isChecksumValid(answer)) {
            error = ERROR_CHECKSUM;
        }
        else if (answer[INDEX_LENGTH] != (answer.length - ENCAP_LENGTH)) {
            error = ERROR_LG;
        }
        else if ((byteValue(answer[INDEX_IT]) == ERROR_NACK) && (answer[INDEX_LENGTH] == 1)) {
            error = answer[INDEX_DATA];
            
            // An unknown-command refusal to a valve reset counts as success. Zeroing the reply
            // code makes manageAnswer's switch see -1 and match no case, so no reset handling
            // runs.
            if ((error == ERR_UNKNOWN_CMD) && (request != null) && (request[INDEX_CODE] == CMD_RESET_VALVE_IS)) {
            	error = 0;
            	answer[INDEX_CODE] = 0;
            }
            
        }
        else if (request == null) {
            // ne rien faire
        }
        else if (request[INDEX_CODE] != (answer[INDEX_CODE] - 1)) {
            // mauvais acquittement
            error = ERROR_ANSWER;
        }
        else { // verif content
            int index;
            // Write-style commands must echo every data byte of the request, compared from offset
            // 3 for the reply's declared length.
            switch(answer[INDEX_CODE] - 1) {
            case CMD_WRITE_NAME:
            case CMD_WR_OL:
            case CMD_MODE_NR:
            case CMD_BOOTLOADER:
            case CMD_WR_CONFIG_BRUM:
            case CMD_INSTALL_END:
                index = INDEX_DATA;
                while((index < (answer[INDEX_LENGTH] + INDEX_DATA)) && (error == 0)) {
                    if (request[index] != answer[index]) {
                        error = ERROR_DATA;
                    }
                    index++;
                }    
                break;
            case CMD_WRITE_CONFIG_NR:
            case CMD_WRITE_CONFIG_IP_IS:
                index = INDEX_DATA;
                while((index < (answer[INDEX_LENGTH] + INDEX_DATA)) && (error == 0)) {
                	// For sub-index 0 of a config write, bytes at indices 8 to 12 are excluded
                	// from the echo comparison. Other sub-indexes compare every byte.
                	if (((answer[INDEX_IT] == 0x00) && ((index < 8) || (index > 12))) || (answer[INDEX_IT] != 0x00))
                	{
                    if (request[index] != answer[index]) {
                        error = ERROR_DATA;
                    }
                	}
                    index++;
                }    
                break;

            case CMD_INSTALL_CODE:
            case CMD_ID:
            case CMD_SET_TIME+1:
            case CMD_READ_CONFIG_NR:
            case CMD_MANUAL+1:
            case CMD_STATUT:
            case CMD_RD_OL:
            case CMD_RD_STAT_OL:
            case CMD_STATUT_9_12:
            case CMD_READ_CONFIG_IP_IS:
            case CMD_RESET_VALVE_IS+1:
            case CMD_RD_CONFIG_BRUM:
            	// rien faire
            	break;
            }
        }
        // Error codes are either the ERROR_* values (240 to 244) or the device's own refusal byte.
        if (error != 0) {
        	getErrorsArray().add(String.format("%d",error));
        }
        
        return error;
    }

    protected void manageAnswer(byte[] answer) {
    	try {
    		// Subtracting one recovers the request command from the reply code. Any exception,
    		// such as a reply shorter than the copied status, is swallowed and the reply ignored.
    		switch (answer[INDEX_CODE] - 1) {
     		case CMD_ID:
    			identificationAnswer(answer);
    			break;
    		case CMD_INSTALL_CODE:
    			installCodeAnswer(answer);
    			break;
    		// Configuration replies are forwarded to the concrete class expected for each command,
    		// and the cast throws if this object is another type.
    		case CMD_READ_CONFIG_NR:
    			((BinTapNose)this).readConfigAnswer(answer);
    			break;
    		case CMD_READ_CONFIG_IP_IS:
    			((BinModule)this).readConfigAnswer(answer);
    			break;
    		case CMD_RD_OL:
    			((BinAutomat)this).readConfigAnswer(answer);
    			break;
    		case CMD_RD_CONFIG_BRUM:
    			((BinTapNose)this).readCfgBrumAnswer(answer);
    			break;
    		case CMD_MANUAL:
    		case CMD_STATUT:
    		case CMD_MAN_BRUM:
    			// Standard manual and status replies carry a 6-byte status starting at the data
    			// offset.
    			byte[] statut1 = new byte[6];
    			System.arraycopy(answer,INDEX_DATA,statut1,0,statut1.length);
    			statusAnswer(statut1);
    			break;
    		case CMD_STATUT_9_12:
    		case CMD_MANUAL_9_12:
    			// Replies for 9- and 12-valve units carry 7 status bytes.
    			byte[] statut2 = new byte[7];
    			System.arraycopy(answer,INDEX_DATA,statut2,0,statut2.length);
    			statusAnswer(statut2);
    			break;
    		case CMD_RD_STAT_OL:
    		case CMD_MAN_OL:
    			// These replies carry 9 status bytes, the same length identificationAnswer uses
    			// for product type 66.
    			byte[] statut3 = new byte[9];
    			System.arraycopy(answer,INDEX_DATA,statut3,0,statut3.length);
    			statusAnswer(statut3);
    			break;
    		case CMD_RESET_VALVE_IS:
    			((BinModule)this).cmdResetValveAnswer(answer);
    			break;
    		default:
    		}
    	}
    	catch (Exception e) {}
    }	

    // overriden methods
    protected void statusAnswer(byte[] answer) {
    	
    }
    /**
     * The base versions of these request builders return null, and the answer handlers do nothing.
     */
    public ArrayList<byte[]> configurationRequest(Product products) {
    	return null;
    }
    public ArrayList<byte[]> configurationRequest(MistingData mistingData) {
    	return null;
    }
    public ArrayList<byte[]> readRequest(int id) {
    	return null;
    }
    public ArrayList<byte[]> readRequest() {
    	return null;
    }
    public ArrayList<byte[]> readRequestMisting() {
    	return null;
    }
    public ArrayList<byte[]> statusRequest(int gros_oeuvre) {
    	return null;
    }
    protected void readConfigAnswer(byte[] answer) {
    	
    }
    protected void readCfgBrumAnswer(byte[] answer) {
    	
    }
    /**
     * The base version returns null, and the commands and replies passed in are not read.
     */
    public Bundle getResultBundle(ArrayList<byte[]> commands, ArrayList<byte[]> answer) {
    	return null;
    }
}
