/*
 * Drives the Bluetooth jobs through the real screens, from HomeActivity, against ProduitBleSimule
 * products that each answer through an AntenneBleSimulee. produit starts an antenna and, when
 * given a Product, saves it in the app as already installed; accueil then opens the home screen
 * after a scan. The static helpers tap and open the next started screen (ouvre, which keeps its
 * controller in mCtrl), fill and confirm dialogs, and advance the Robolectric clock with attend.
 * Each test checks both what the product received (name, key, frames) and what the app reads back
 * when the screen is opened again.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.welmevio.blelink.bl.bases.Nordic_UartService;
import fr.welmevio.blelink.bl.dfu.DfuBaseService;
import fr.welmevio.stubs.ble.AntenneBleSimulee;
import fr.welmevio.stubs.ble.ProduitBleSimule;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** The Bluetooth jobs of JOBS.md, from HomeActivity, against the stand-in products of stubs/ble. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest
{
	/**
	 * Antennas in the order produit started them, so a test can refer to a product by index
	 * (get(4) is the fifth produit call); all are stopped after each test.
	 */
	private final ArrayList<AntenneBleSimulee> mAntennes = new ArrayList<>();
	/** The controller of the screen last opened. */
	static ActivityController<?> mCtrl;

	/**
	 * Stops every antenna started by the test, so none keeps answering into the next test.
	 */
	@After
	public void coupe()
	{
		for (AntenneBleSimulee a : mAntennes)
			a.arrete();
	}

	/** Lets the main looper run for ms (clock of Robolectric), with short real sleeps for the threads. */
	static void attend(long ms)
	{
		// Advances in steps of 50 ms, rounding up: attend(300) is six steps, attend(30) is one.
		// The 2 ms real sleep in each step lets the antenna threads answer between steps.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(2); } catch (InterruptedException e) { }
		}
		// This last idle runs whatever is posted at the current clock without moving the clock
		// further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A stand-in product on the air, saved in the app as found at install (type, MAC, name, key). */
	private ProduitBleSimule produit(Product p, int type, int n, String nom, int nbSorties, int cle)
	{
		// n is the last MAC byte in hex, so n = 9 gives C8:B9:61:00:00:09; distinct n keep the
		// products apart.
		String mac = String.format("C8:B9:61:00:00:%02X", n);
		ProduitBleSimule s = new ProduitBleSimule(type, mac, nom, nbSorties);
		s.setCle(cle);
		AntenneBleSimulee a = new AntenneBleSimulee(s);
		a.demarre(RuntimeEnvironment.getApplication());
		mAntennes.add(a);
		if (p != null) {
			p.mMD.setAddress(mac);
			// The serial is the type, the output count and n in two hex digits each, with 0000
			// after the count, then 0001; with n = 3 and one output, its first twelve characters
			// are the 520100000301 that job12 checks for its BLNR.
			p.mMD.setSN(String.format("%02X%02X0000%02X%04X", type, nbSorties, n, 1));
			p.mMD.setNbOut(nbSorties);
			p.mMD.setVSoft((type == ProduitBleSimule.BLNR) ? "2.11" : (type == ProduitBleSimule.BLIP) ? "1.8"
					: (type == ProduitBleSimule.BLIS) ? "1.20" : "1.11");
			p.mGD.setName(nom);
			p.mGD.setBluetoothKey(cle);
			// Saved only when p is given; job2 passes null, so those products are on the air but
			// unknown to the app.
			DataManager.saveProduct(p, true);
		}
		return s;
	}

	/** The home screen, started as the launcher is, with Bluetooth allowed and on, after one scan. */
	private HomeActivity accueil()
	{
		App app = (App) RuntimeEnvironment.getApplication();
		// Both are set before the activity is built, so the scan run at creation can already see
		// the antennas.
		app.setBleAllowedPreference(true);
		AntenneBleSimulee.prepareAdaptateur(app);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// 3000 ms of clock lets the first scan finish and the home list show the products.
		attend(3000);
		return home;
	}

	/** Taps row i of the home list; builds the screen started with its intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T ouvre(Activity depuis, Runnable geste)
	{
		// getNextStartedActivity takes the oldest started intent not yet consumed, so the gesture
		// should start exactly one screen; assertNotNull fails when it started none.
		geste.run();
		attend(300);
		Intent i = shadowOf(depuis).getNextStartedActivity();
		assertNotNull(i);
		try {
			// The screen is built from the intent itself, so it sees its extras. mCtrl is
			// overwritten by every call, so callers copy it (cm, cw, ch) when they later need the
			// controller of an earlier screen.
			mCtrl = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
			T a = (T) mCtrl.get();
			attend(3000);
			return a;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static <T extends Activity> T ligneTapee(HomeActivity home, int i)
	{
		// Uses the laid-out child at index i, so row i must be on screen; with a single product,
		// row 0 is that product.
		ListView l = home.findViewById(R.id.homelist);
		return ouvre(home, () -> l.performItemClick(l.getChildAt(i), i, i));
	}

	static String texte(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the positive button of the latest dialog, after typing txt in its EditText (when given). */
	static void valideDialogue(String txt)
	{
		// Always acts on the most recent dialog, so the dialog meant here must be the last one
		// opened.
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		if (txt != null) {
			// Fills the first EditText found depth first; a dialog without one gives null here, so
			// txt must be null for such dialogs.
			EditText e = trouve(d.getWindow().getDecorView(), EditText.class);
			e.setText(txt);
		}
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attend(3000);
	}

	/** Picks item i of the list of the latest dialog. */
	static void choisit(int i)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
		attend(300);
	}

	/** In the latest dialog, picks item i of the list that button opens, then OK. */
	static void regle(int bouton, int i)
	{
		// d is kept before the click because the button opens a second dialog, the list that
		// choisit picks from; the positive button is then pressed on d, not on that list.
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(bouton).performClick();
		choisit(i);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attend(300);
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V trouve(View v, Class<V> c)
	{
		// Depth first in child order: returns the view itself if it matches, else the first match
		// among its descendants, or null when there is none.
		if (c.isInstance(v))
			return (V) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V r = trouve(((ViewGroup) v).getChildAt(i), c);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Hands the result of the screen of c (finished) back to the screen that started it. */
	static void rend(Activity parent, ActivityController<?> c)
	{
		Activity a = (Activity) c.get();
		// The finished screen's own intent identifies the request, and parent receives the result
		// code and data that screen set before finishing.
		shadowOf(parent).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		attend(300);
	}

	/** What the system broadcasts when the adapter, switched off by the screen, goes off then on again. */
	static void adaptateurRedemarre()
	{
		// OFF then ON, 300 ms apart, the order in which a restarting adapter reports; the closing
		// 3000 ms lets the screens carry on after ON.
		for (int etat : new int[] { BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON }) {
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, etat));
			attend(300);
		}
		attend(3000);
	}

	/** Back to a screen from the one it started (that one finishing). */
	static void retour(ActivityController<?> c)
	{
		// The earlier screen goes through pause and onResume again, as it does when the screen on
		// top of it finishes.
		c.pause().resume();
		attend(1000);
	}

	@Test
	public void job5ModuleBleLuRenommeConfigureNouvelleClef()
	{
		// A single BLIS with key 0 and six outputs, so the home list has one row and
		// ligneTapee(home, 0) opens it.
		ProduitBleSimule s = produit(new BLIS(), ProduitBleSimule.BLIS, 1, "JARDIN", 6, 0);
		HomeActivity home = accueil();
		ModuleBleActivity m = ligneTapee(home, 0);
		assertEquals("JARDIN", texte(m, R.id.enteteTextView));
		assertEquals(m.getString(R.string.on), texte(m, R.id.stateTextView));

		// The rename goes to the product: getNom on the ProduitBleSimule shows the name it
		// received.
		m.onClickName(m.findViewById(R.id.nameButton));
		valideDialogue("POTAGER");
		assertEquals("POTAGER", s.getNom());

		ProgramActivity p = ouvre(m, () -> m.onClickBtn(m.findViewById(R.id.programButton)));
		// One onClickMore is what later reads back as 110 %.
		p.onClickMore(null);
		((ListView) p.findViewById(R.id.timesListView)).performItemClick(null, 0, 0);
		attend(300);
		// Hour 6 on the first start time, read back below as 360 minutes (6 × 60).
		trouve(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class).setHour(6);
		valideDialogue(null);
		p.onClickDone(null);
		retour(mCtrl);
		ListView voies = m.findViewById(R.id.valveListView);
		// Row 2 of the valve list opens the third valve; its 15 minutes are read back through v2.
		ValvesActivity v = ouvre(m, () -> voies.performItemClick(null, 2, 2));
		((TimePicker) v.findViewById(R.id.timeStation)).setMinute(15);
		v.onClickDone(null);
		retour(mCtrl);
		// Transmit sends the edited program, and the 3000 ms wait lets the product answer before
		// the key change.
		m.onClickTransmit(null);
		attend(3000);

		m.onClickClef(null);
		valideDialogue("1234567");
		assertEquals(1234567, s.getCle());

		// The module is opened again after the key change; the program it shows must hold the 110
		// %, the 06:00 start and the 15 minutes set above.
		ModuleBleActivity relu = ligneTapee(home, 0);
		ProgramActivity p2 = ouvre(relu, () -> relu.onClickBtn(relu.findViewById(R.id.programButton)));
		assertEquals("110 %", texte(p2, R.id.wbvalueTextView));
		assertEquals(360, relu.mCpyProduct.mID.mPrograms[0].getStartTimes()[0]);
		ValvesActivity v2 = ouvre(relu, () -> ((ListView) relu.findViewById(R.id.valveListView)).performItemClick(null, 2, 2));
		assertEquals(15, (int) ((TimePicker) v2.findViewById(R.id.timeStation)).getMinute());
	}

	@Test
	public void job6Et7ManuelPuisArret()
	{
		ProduitBleSimule s = produit(new BLIS(), ProduitBleSimule.BLIS, 1, "JARDIN", 6, 0);
		HomeActivity home = accueil();
		ModuleBleActivity m = ligneTapee(home, 0);
		// Keeps the module screen's controller, since every ouvre below replaces mCtrl.
		ActivityController<?> cm = mCtrl;
		ManualBleActivity man = ouvre(m, () -> m.onClickBtn(m.findViewById(R.id.manualButton)));
		((ViewGroup) man.findViewById(R.id.testRadioGroup)).getChildAt(0).performClick();
		// With the first choice of the test radio group clicked just above, sending is expected to
		// leave station 1 in progress.
		man.onClickSend(null);
		attend(3000);
		// The command checked is the frame before the last one the product received.
		byte[] cmd = s.getTramesRecues().get(s.getTramesRecues().size() - 2);
		assertEquals(0x0C, cmd[3]); // tester les voies
		assertEquals(1, m.mOrgProduct.mISD.getEncoursStation());
		retour(cm);
		OnOffBleActivity oo = ouvre(m, () -> m.onClickBtn(m.findViewById(R.id.onOffButton)));
		((android.widget.RadioButton) oo.findViewById(R.id.offRadioButton)).performClick();
		oo.onClickSend(null);
		attend(3000);
		retour(cm);
		// Back on the module screen, the state text must follow the off command.
		assertEquals(m.getString(R.string.off), texte(m, R.id.stateTextView));
	}

	@Test
	public void job1ListeAccueilAvecEtatEtProduitHorsDePortee()
	{
		produit(new BLIS(), ProduitBleSimule.BLIS, 1, "JARDIN", 6, 0);
		produit(new BLIP(), ProduitBleSimule.BLIP, 2, "POTAGER", 2, 0);
		produit(new BLNR(), ProduitBleSimule.BLNR, 3, "ROBINET", 1, 0);
		produit(new BLOL(), ProduitBleSimule.BLOL, 4, "LUMIERE", 4, 0);
		produit(new BLIS(), ProduitBleSimule.BLIS, 5, "SERRE", 6, 0);
		// Index 4 is SERRE's antenna; stopping it before the scan leaves that product saved but
		// not seen.
		mAntennes.get(4).arrete(); // hors de portee
		HomeActivity home = accueil();
		String lignes = "";
		for (int i = 0; i < 5; i++)
			lignes += Demarrage.ligne(home.mHomeListView, i).replaceAll(" +", " ") + "\n";
		String deconnecte = home.getString(R.string.deconnecte);
		for (String n : new String[] { "JARDIN", "POTAGER", "ROBINET", "LUMIERE" })
			assertTrue(lignes, lignes.contains(n + " status \"\", black"));
		// All five rows are joined into one string, so the checks do not depend on row order.
		assertTrue(lignes, lignes.contains("SERRE status \"" + deconnecte + "\", grey"));
	}

	@Test
	public void job8RobinetApresClefErronee()
	{
		// Saved with key 1111 while the product now uses 4321, so opening the module asks for a
		// key.
		ProduitBleSimule s = produit(new BLNR(), ProduitBleSimule.BLNR, 3, "ROBINET", 1, 1111);
		s.setCle(4321); // clef changee depuis un autre telephone
		HomeActivity home = accueil();
		App app = (App) home.getApplication();
		ModuleNrActivity m = ligneTapee(home, 0);
		ActivityController<?> cm = mCtrl;
		// 1234 is refused and a new key dialog comes; 4321 is accepted and stored in the app's
		// product.
		valideDialogue("1234");
		valideDialogue("4321");
		assertEquals(4321, app.getOrgProduct().mGD.getBluetoothKey());
		assertEquals(m.getString(R.string.on), texte(m, R.id.stateTextView));

		m.onClickName(null);
		valideDialogue("TERRASSE");
		assertEquals("TERRASSE", s.getNom());
		m.onClickClef(null);
		valideDialogue("2468");
		assertEquals(2468, s.getCle());

		ProgramNrActivity p = ouvre(m, () -> m.onClickBtn(m.findViewById(R.id.programButton)));
		((ListView) p.findViewById(R.id.timesListView)).performItemClick(null, 0, 0);
		attend(300);
		// Hour 7 on the first start time, read back below as 420 minutes (7 × 60).
		trouve(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class).setHour(7);
		valideDialogue(null);
		p.onClickSpanButton(null);
		// Item 20 of the minute list gives station duration 20, read back below.
		regle(R.id.minuteButton, 20);
		p.onClickTransmit(null);
		attend(3000);
		retour(cm);
		ManualNrActivity man = ouvre(m, () -> m.onClickBtn(m.findViewById(R.id.manualButton)));
		man.onClickStart(null);
		attend(3000);
		// Start then stop: the station in progress goes from 1 to 0.
		assertEquals(1, app.getOrgProduct().mISD.getEncoursStation());
		man.onClickStop(null);
		attend(3000);
		assertEquals(0, app.getOrgProduct().mISD.getEncoursStation());
		retour(cm);
		OnOffNrActivity oo = ouvre(m, () -> m.onClickBtn(m.findViewById(R.id.onOffButton)));
		((ListView) oo.findViewById(R.id.statesListView)).performItemClick(null, 1, 1);
		// Row 1 of the states list, clicked just above, is the state that the module screen then
		// shows as off.
		oo.onClickSend(null);
		attend(3000);
		retour(cm);
		assertEquals(m.getString(R.string.off), texte(m, R.id.stateTextView));

		ModuleNrActivity relu = ligneTapee(home, 0);
		assertEquals(420, app.getCpyProduct().mID.mPrograms[0].getStartTimes()[0]);
		assertEquals(20, app.getCpyProduct().mID.mStations[0].getDuration());
		// Choosing misting and confirming closes the screen; the saved product, found by type 82
		// (0x52) and serial, then has misting on.
		relu.onClickModeButton(relu.findViewById(R.id.mistingButton));
		valideDialogue(null);
		assertTrue(relu.isFinishing());
		assertTrue(DataManager.loadProduct(82, app.getOrgProduct().mMD.getSN()).mMiD.isMisting());
	}

	@Test
	public void job9Brumisation()
	{
		BLNR b = new BLNR();
		// Saved with misting on and the product in misting mode, so the home row opens
		// MistingNrActivity.
		b.mMiD.setMisting(true);
		ProduitBleSimule s = produit(b, ProduitBleSimule.BLNR, 3, "BRUME", 1, 0);
		s.setBrumisation(true);
		HomeActivity home = accueil();
		App app = (App) home.getApplication();
		MistingNrActivity m = ligneTapee(home, 0);
		m.onClickSpanButton(null);
		// Item 2 of the minute list reads back as span 120 and item 30 as interval 1800, so 60 per
		// item.
		regle(R.id.minuteButton, 2);
		m.onClickIntervalButton(null);
		regle(R.id.minuteButton, 30);
		m.onClickDaysButton(null);
		Dialog jours = ShadowDialog.getLatestDialog();
		((ListView) jours.findViewById(R.id.daysListView)).performItemClick(null, 0, 0);
		valideDialogue(null);
		// Range i gets hours 6 + 3i to 7 + 3i, so the fourth range is 15:00 to 16:00, read back as
		// 900 and 960 minutes.
		int[] plages = { R.id.s1Button, R.id.s2Button, R.id.s3Button, R.id.s4Button };
		for (int i = 0; i < 4; i++) {
			m.onClickStartEnd(m.findViewById(plages[i]));
			View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			((TimePicker) d.findViewById(R.id.debutTimePicker)).setHour(6 + 3 * i);
			((TimePicker) d.findViewById(R.id.finTimePicker)).setHour(7 + 3 * i);
			valideDialogue(null);
		}
		// Off here reads back as misting state 2, and On below as state 1.
		m.onClickOffButton(null);
		m.onClickTransmit(null);
		attend(3000);

		MistingNrActivity relu = ligneTapee(home, 0);
		fr.welmevio.wfblbases.MistingData lu = app.getCpyProduct().mMiD;
		assertEquals(120, lu.getSpan());
		assertEquals(1800, lu.getInterval());
		assertEquals(0x7E, lu.getRunningDays());
		assertEquals(15 * 60, lu.mStartEnds[3].getFromTime());
		assertEquals(16 * 60, lu.mStartEnds[3].getUptoTime());
		assertEquals(2, lu.getMistingState());
		relu.onClickOnButton(null);
		relu.onClickTransmit(null);
		attend(3000);
		assertEquals(1, app.getOrgProduct().mMiD.getMistingState());
		assertEquals(0x21, s.getTramesRecues().get(s.getTramesRecues().size() - 1)[0]);

		// trame refusee : le robinet est repasse en arrosage entre-temps, la brumisation manuelle est refusee
		s.setBrumisation(false);
		// Auto is sent while the product is no longer misting; the app shows connectperdue and
		// keeps state 1 from the last On that was accepted.
		relu.onClickAutoButton(null);
		relu.onClickTransmit(null);
		attend(1000);
		TextView vu = ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
		assertEquals(relu.getString(R.string.connectperdue), vu.getText().toString());
		assertEquals(3, s.getTramesRecues().get(s.getTramesRecues().size() - 1)[3]); // 0x21 auto, refusee
		assertEquals(1, app.getOrgProduct().mMiD.getMistingState());
	}

	@Test
	public void job10Eclairage()
	{
		produit(new BLOL(), ProduitBleSimule.BLOL, 4, "LUMIERE", 4, 0);
		RuntimeEnvironment.setQualifiers("h1500dp"); // les quatre lignes a l'ecran
		HomeActivity home = accueil();
		App app = (App) home.getApplication();
		LightBleActivity l = ligneTapee(home, 0);
		ListView lignes = l.findViewById(R.id.wireListView);
		// With the taller screen all four lines are children of the ListView, so getChildAt(0) to
		// getChildAt(3) below exist.
		assertEquals(4, lignes.getChildCount());
		assertEquals("", texte(l, R.id.stateTextView));

		lignes.getChildAt(0).findViewById(R.id.onRadioButton).performClick();
		attend(300);
		valideDialogue(null); // marche forcee : 24 h
		l.onClickNomLigne(lignes.getChildAt(3).findViewById(R.id.nomLigneEditText));
		valideDialogue("PORCHE");
		WireActivity w = ouvre(l, () -> lignes.getChildAt(2).findViewById(R.id.autoRadioButton).performClick());
		ActivityController<?> cw = mCtrl;
		((android.widget.ToggleButton) w.findViewById(R.id.aleatoireToggleButton)).performClick();
		SlotActivity c = ouvre(w, () -> ((ListView) w.findViewById(R.id.slotListView)).performItemClick(null, 0, 0));
		// One day checkbox in slot 0 reads back as days 1, and hours 19 and 23 read back as 1140
		// and 1380 minutes.
		c.findViewById(R.id.luCheckBox).performClick();
		((TimePicker) c.findViewById(R.id.debutTimePicker)).setHour(19);
		((TimePicker) c.findViewById(R.id.finTimePicker)).setHour(23);
		c.onClickDone(null);
		// Results go back from the innermost screen out, slot to wire and then wire to the light
		// screen, before transmitting.
		rend(w, mCtrl);
		w.onClickDone(null);
		rend(l, cw);
		l.onClickTransmit(null);
		attend(3000);

		LightBleActivity relue = ligneTapee(home, 0);
		Product lu = app.getCpyProduct();
		assertEquals(1, lu.mRSD.getState(0));
		assertEquals(0, lu.mRSD.getState(1));
		assertEquals(2, lu.mRSD.getState(2));
		assertEquals(0, lu.mRSD.getState(3));
		assertEquals("PORCHE", lu.mRD.mLines[3].getName());
		assertTrue(lu.mRD.mLines[2].isRandom());
		assertEquals(1, lu.mRD.mLines[2].mSlots[0].getDays());
		int[] de = new int[1], a = new int[1];
		lu.mRD.mLines[2].mSlots[0].getTime(de, a);
		assertEquals(19 * 60, de[0]);
		assertEquals(23 * 60, a[0]);
		assertEquals(relue.getString(R.string.ligne) + " 1 " + relue.getString(R.string.encours), texte(relue, R.id.stateTextView));
	}

	@Test
	public void job2AjoutProduitBluetooth()
	{
		// Neither product is saved in the app; only NEUF is in install mode, while ANCIEN answers
		// as a product already installed.
		ProduitBleSimule s = produit(null, ProduitBleSimule.BLNR, 9, "NEUF", 1, 0);
		s.setModeInstallation(true);
		ProduitBleSimule ancien = produit(null, ProduitBleSimule.BLNR, 10, "ANCIEN", 1, 0);
		HomeActivity home = accueil();
		// No gesture: the home screen has started WelcomeActivity by itself because no product is
		// saved.
		WelcomeActivity w = ouvre(home, () -> { }); // premier lancement
		HelpBlActivity h = ouvre(w, () -> w.onClickBt(w.findViewById(R.id.blnrImageView)));
		ActivityController<?> ch = mCtrl;

		// un produit deja installe dont la reponse est en erreur : la tentative finit, la liste revient
		ListView liste = h.findViewById(R.id.helpListView);
		// ANCIEN's next answer carries a wrong checksum; after row 3 is tried, the list must be
		// enabled again.
		ancien.fausseChecksum(1);
		liste.performItemClick(null, 3, 3);
		attend(3000);
		assertTrue(liste.isEnabled());
		adaptateurRedemarre();
		// hors de portee, l'ecran mis en pause pendant les essais : Arreter laisse l'autre produit
		mAntennes.get(1).arrete();
		liste.performItemClick(null, 3, 3);
		// mAntennes index 1, stopped just above, is ANCIEN. Pausing and resuming the help screen
		// comes during the attempts, and 17000 ms of clock lets them run before the negative
		// button of the dialog is pressed.
		ch.pause().resume();
		attend(17000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		attend(300);
		adaptateurRedemarre();
		// Row 2 of the help list opens BleInstallActivity for NEUF.
		BleInstallActivity b = ouvre(h, () -> ((ListView) h.findViewById(R.id.helpListView)).performItemClick(null, 2, 2));
		assertEquals("BL-NR", texte(b, R.id.productTypeView));
		b.onClickName(null);
		valideDialogue("ARROSEUR");
		b.onClickClef(null);
		valideDialogue("1357");
		b.onClickModeButton(b.findViewById(R.id.mistingButton));
		// Associating finishes the install screen, and its result handed to the help screen
		// finishes that one too.
		b.onClickAssoc(null);
		attend(3000);
		assertTrue(b.isFinishing());
		rend(h, mCtrl);
		assertTrue(h.isFinishing());

		assertEquals("ARROSEUR", s.getNom());
		assertEquals(1357, s.getCle());
		assertTrue(!s.isModeInstallation());
		// The serial follows the format of produit: 52, output count 01, 0000, n 09, 0001; 82 is
		// 0x52.
		Product p = DataManager.loadProduct(82, "52010000090001");
		assertEquals("ARROSEUR", p.mGD.getName());
		assertEquals(1357, p.mGD.getBluetoothKey());
		assertEquals("C8:B9:61:00:00:09", p.mMD.getAddress());
		assertTrue(p.mMiD.isMisting());
	}

	@Test
	public void job12InformationEffacementMiseAJour()
	{
		ProduitBleSimule s = produit(new BLNR(), ProduitBleSimule.BLNR, 3, "ROBINET", 1, 0);
		s.setVersion(2, 10); // plus ancien que l'image de l'application (2.11)
		App app = (App) RuntimeEnvironment.getApplication();
		// bindService on Nordic_UartService from the app then receives the binder of a created
		// instance of that service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Nordic_UartService.class),
				Robolectric.buildService(Nordic_UartService.class).create().get().onBind(null));
		HomeActivity home = accueil();
		ModuleNrActivity m = ligneTapee(home, 0);
		ActivityController<?> cm = mCtrl;
		InfoActivity info = ouvre(m, () -> m.onClickInfo(null));
		assertEquals("2.10.0", texte(info, R.id.softTextView));
		// The address is shown without its colons.
		assertEquals("C8B961000003", texte(info, R.id.addressTextView));
		assertEquals("520100000301", texte(info, R.id.serieTextView).substring(0, 12));
		info.onClickErase(null);
		valideDialogue(null);
		rend(m, mCtrl);
		attend(3000);
		byte[] cfg = null;
		// Keeps the last frame whose first byte is 0x07 and third byte is 0, which is the latest
		// one of that kind received.
		for (byte[] t : s.getTramesRecues())
			if ((t[0] == 0x07) && (t[2] == 0))
				cfg = t;
		assertEquals((byte) 0xFF, cfg[12]); // premier depart efface (0x05A0 avant)

		// After the DFU dialog is confirmed, rend hands the info screen's result to m, and that is
		// what starts BleDfuActivity.
		InfoActivity info2 = ouvre(m, () -> m.onClickInfo(null));
		info2.onClickDfu(null);
		valideDialogue(null);
		BleDfuActivity d = ouvre(m, () -> rend(m, mCtrl));
		// The module screen stays paused while the update runs.
		cm.pause();
		// Up to 120 rounds of 1000 ms of clock. In each round a requested DfuBaseService start is
		// carried out by building the service from that intent, until the update screen finishes.
		for (int t = 0; (t < 120) && !d.isFinishing(); t++) {
			Intent demande = shadowOf(app).getNextStartedService();
			if ((demande != null) && DfuBaseService.class.getName().equals(demande.getComponent().getClassName()))
				Robolectric.buildService(DfuBaseService.class, demande).create().startCommand(0, 1);
			attend(1000);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// After the update, the app's product reports 2.11.0 and the product holds the image it
		// was sent.
		assertEquals("2.11.0", app.getOrgProduct().mMD.getVSoftString());
		assertNotNull(s.getMicrologiciel());
	}
}
