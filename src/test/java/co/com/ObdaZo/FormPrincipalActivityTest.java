/*
 * Checks the main screen against two paired devices set on Robolectric's Bluetooth adapter: the
 * rows shown, what a tap saves, the empty list when Bluetooth is off, and the screen that each
 * button starts.
 */
package co.com.ObdaZo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class FormPrincipalActivityTest {
	private BluetoothAdapter adapter;

	@Before
	public void pairTwoPrinters() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice kitchen = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(kitchen).setName("Kitchen");
		BluetoothDevice counter = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(counter).setName("Counter");
		// The LinkedHashSet keeps Kitchen before Counter, which the row assertions rely on.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(kitchen, counter)));
	}

	@Test
	public void listsThePairedDevicesAndATapSavesThePrinter() {
		// cargarImpresoras reads bonded devices only when the adapter is enabled.
		shadowOf(adapter).setEnabled(true);
		FormPrincipalActivity main = Robolectric.setupActivity(FormPrincipalActivity.class);
		ListView list = (ListView) main.findViewById(R.id.listViewPrinters);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("Kitchen", ((ItemListView) rows.getItem(0)).titulo);
		assertEquals("66:77:88:99:AA:BB", ((ItemListView) rows.getItem(1)).subTitulo);

		list.performItemClick(null, 1, 1);
		// 0 is MODE_PRIVATE, the mode the activity writes with.
		SharedPreferences printer = main.getSharedPreferences(PrintESCPOSExamplesActivity.CONFIG_IMPRESORA, 0);
		// Read with FormImages' key names although written with PrintESCPOSExamplesActivity's, so
		// this also checks that both screens share the same keys.
		assertEquals("66:77:88:99:AA:BB", printer.getString(FormImages.MAC_IMPRESORA, null));
		assertEquals("Counter", printer.getString(FormImages.LABEL_IMPRESORA, null));
	}

	@Test
	public void bluetoothOffListsNoDevice() {
		// The adapter is not enabled here, so the two bonded devices are not listed.
		FormPrincipalActivity main = Robolectric.setupActivity(FormPrincipalActivity.class);
		assertEquals(0, ((ListView) main.findViewById(R.id.listViewPrinters)).getAdapter().getCount());
	}

	@Test
	public void eachButtonOpensItsPrintScreen() {
		FormPrincipalActivity main = Robolectric.setupActivity(FormPrincipalActivity.class);
		main.findViewById(R.id.btnEjemplos).performClick();
		// getNextStartedActivity removes the intent it returns, so the next call sees the second
		// button's intent.
		assertEquals(PrintESCPOSExamplesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btnImagenes).performClick();
		assertEquals(FormImages.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
