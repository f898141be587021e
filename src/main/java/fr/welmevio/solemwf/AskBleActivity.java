package fr.welmevio.solemwf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the system to turn Bluetooth on; RESULT_OK only when Bluetooth ends up on.
 */
public class AskBleActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		setResult(adapter != null && adapter.isEnabled() ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
