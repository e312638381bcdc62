/*
 * Lets the user choose the printer that the other screens print to. onCreate fills listDevices
 * from the paired devices, with the name as titulo and the address as subTitulo, and hands that
 * list to a ListViewPrinterAdapter. The click listener reads the tapped row back from the same
 * list and stores its address and name under the key names that PrintESCPOSExamplesActivity
 * defines. The two buttons only start the print screens, which learn the printer from what was
 * saved here.
 */
package co.com.ObdaZo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Main screen. Lists the paired Bluetooth devices; a tap saves the chosen one as the printer in
 * the PRINTER preferences that both print screens read. Its two buttons open those screens.
 */
public class FormPrincipalActivity extends Activity {
	/**
	 * Filled by cargarImpresoras and read by the click listener. The adapter holds this same list,
	 * so a row's position is its index here.
	 */
	private ArrayList<ItemListView> listDevices = new ArrayList<ItemListView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_principal);
		cargarImpresoras();
		setListenerListView();
		findViewById(R.id.btnEjemplos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FormPrincipalActivity.this, PrintESCPOSExamplesActivity.class));
			}
		});
		findViewById(R.id.btnImagenes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FormPrincipalActivity.this, FormImages.class));
			}
		});
	}

	/** No adapter, Bluetooth off or nothing paired (getBondedDevices() may give null) leaves the list empty. */
	public void cargarImpresoras() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> devices = null;
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			devices = bluetoothAdapter.getBondedDevices();
		}
		if (devices != null) {
			// Rows follow the set's iteration order. They are appended without clearing
			// listDevices, so a second call would list each device twice.
			for (BluetoothDevice device : devices) {
				ItemListView item = new ItemListView();
				item.titulo = device.getName();
				item.subTitulo = device.getAddress();
				listDevices.add(item);
			}
		}
		ListView listView = findViewById(R.id.listViewPrinters);
		// 0x2E65AD is the title colour as RGB; the adapter adds the full alpha.
		listView.setAdapter(new ListViewPrinterAdapter(this, listDevices, R.drawable.bluetooth, 0x2E65AD));
	}

	public void setListenerListView() {
		ListView listView = findViewById(R.id.listViewPrinters);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemListView item = listDevices.get(position);
				// commit writes synchronously, so a print screen opened right after this reads the
				// new printer.
				SharedPreferences.Editor editor = getSharedPreferences(PrintESCPOSExamplesActivity.CONFIG_IMPRESORA, MODE_PRIVATE).edit();
				// The address is stored, not the name alone, because it is what a Bluetooth
				// connection needs.
				editor.putString(PrintESCPOSExamplesActivity.MAC_IMPRESORA, item.subTitulo);
				editor.putString(PrintESCPOSExamplesActivity.LABEL_IMPRESORA, item.titulo);
				editor.commit();
			}
		});
	}
}
