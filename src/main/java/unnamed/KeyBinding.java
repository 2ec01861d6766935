package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import javax.microedition.lcdui.Canvas;

/**
 * In charge of mapping key codes to system keys.
 *
 */

public final class KeyBinding {

	/**
	 * Kept in insertion order. findIdForCode returns the first match, and codes -5, -6 and -7
	 * appear under two ids each.
	 */
	private static KeyBinding[] bindings;
	private int id;
	private int[] codes = new int[0];

	/**
	 * Initiates the key bindings for the app.
	 * @param reversed true to disable the bindings at 8, 9 and 10 instead of those at 0, 1 and 7
	 */
	public static void initEntries(boolean reversed){

		// Rebuilt from empty on every call.
		bindings = new KeyBinding[0];

		KeyBinding a = new KeyBinding(1);
		a.addCode(-5);
		a.addCode(-6);
		a.addCode(Canvas.KEY_NUM5);
		if(MusicMate.getInstance().emulate)
			a.addCode(Canvas.KEY_NUM1);

		addEntry(a);

		KeyBinding b = new KeyBinding(2);
		b.addCode(-11);
		if(MusicMate.getInstance().emulate)
			b.addCode(Canvas.KEY_NUM9);
		addEntry(b);

		KeyBinding c = new KeyBinding(10);
		c.addCode(-1);
		c.addCode(Canvas.KEY_NUM2);
		addEntry(c);

		KeyBinding d = new KeyBinding(11);
		d.addCode(-2);
		d.addCode(Canvas.KEY_NUM8);
		addEntry(d);

		KeyBinding e = new KeyBinding(12);
		e.addCode(-4);
		e.addCode(Canvas.KEY_NUM6);
		addEntry(e);

		KeyBinding f = new KeyBinding(13);
		f.addCode(-3);
		f.addCode(Canvas.KEY_NUM4);
		addEntry(f);
		
		KeyBinding g = new KeyBinding(4);
		g.addCode(-8);
		addEntry(g);
		
		KeyBinding h = new KeyBinding(3);
		h.addCode(-7);
		if(MusicMate.getInstance().emulate)
			h.addCode(Canvas.KEY_NUM3);
		addEntry(h);
		
		KeyBinding i = new KeyBinding(20);
		i.addCode(-6);
		addEntry(i);
		
		KeyBinding j = new KeyBinding(21);
		j.addCode(-5);
		addEntry(j);
		
		KeyBinding k = new KeyBinding(22);
		k.addCode(-7);
		addEntry(k);
		
		// Indices follow insertion order: 0, 1 and 7 are ids 1, 2 and 3, and 8, 9 and 10 are ids
		// 20, 21 and 22. Clearing one set lets the shared codes reach the other.
		if(reversed){
			
			clearCodes(bindings[8]);
			clearCodes(bindings[9]);
			clearCodes(bindings[10]);
			
		}else{
			
			clearCodes(bindings[0]);
			clearCodes(bindings[1]);
			clearCodes(bindings[7]);
		}

	}


	/**
	 * Grows the array by one, keeping earlier entries at their indices.
	 */
	private static void addEntry(KeyBinding entry){

		KeyBinding[] newArray = new KeyBinding[bindings.length+1];

		for(int n=0; n<bindings.length; n++){
			newArray[n] = bindings[n];
			bindings[n] = null;
		}

		newArray[newArray.length-1] = entry;
		bindings = newArray;

	}

	/**
	 * Clears all the codes for a binding.
	 * @param binding
	 */
	private static void clearCodes(KeyBinding binding) {
		// Set all codes to an unlikely number
		for(int n=0; n<binding.codes.length; n++){
			binding.codes[n] = 5953;
		}

	}

	/**
	 * Highest level method in finding the binding for a certain code.
	 * @param code
	 * @return the id of the first binding holding the code, or 0
	 */
	public static int findIdForCode(int code){

		for(int i=0; i<bindings.length; i++){
			if(containsCode(code, bindings[i])){
				return bindings[i].id;
			}
		}
		// No binding has id 0, so 0 means the code is unbound.
		return 0;
	}

	private static boolean containsCode(int code, KeyBinding binding){

		for(int i=0; i<binding.codes.length; i++){
			if(code == binding.codes[i]) return true;
		}

		return false;
	}



	private KeyBinding(int id){
		this.id = id;
	}

	/**
	 * Adds a Key code.
	 * @param code
	 */
	private void addCode(int code){

		// A code already present is not added twice, and the array is left unchanged.
		int[] newArray = new int[codes.length+1];

		for(int n=0; n<codes.length; n++){
			if(codes[n] == code){
				// Let's not add this one again!
				return;
			}
			newArray[n] = codes[n];
		}

		newArray[newArray.length-1] = code;
		codes = newArray;

	}


}
