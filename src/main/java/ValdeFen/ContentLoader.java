package ValdeFen;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Contient toutes les donnees necessaires au jeu :
 * - images
 * - messages
 * - titres des categories
 * - sons
 * - mots contenus dans les categories
 * - descriptions des mots.
 */
public final class ContentLoader {

	/**
	 * Number of language files found, from 0 to 6. Only fileIds[0..fileCount-1] and the matching
	 * titles are meaningful.
	 */
	public int fileCount;

	/**
	 * Definition des ressources de textes.
	 */
	public byte[] fileIds = new byte[6];
	public String[] titles = { "", "", "", "", "", "" };
	public String[] texts;
	public int[][] proverbOffsets;
	public String[] categories;
	public String[] authors;
	public String introText;

	/**
	 * Definition des ressources d'images.
	 */
	private String[] imageNames = { 
			  "",
			  "/logo_ip4u",
			  "/softkeys",
			  "/arbre_L",
			  "/arbre_R",
			  "/bosquee",
			  "/bouton_menu_off",
			  "/bouton_menu_on",
			  "/cadre_bulle",
			  "/cadre_saisie",
			  "/cadre_selection",
			  "/fond",
			  "/illustration_menu",
			  "/illustration_selection",
			  "/pic_bulle",
			  "/typo_blanc",
			  "/typo_noir",
			  "/typo_vert",
			  "/typo_texte",
			  "/typo_titre_categorie",
			  "/titre",
			  "/mamies_splash",
			  "/base_line",  
			  "/fleches",
			  "/sablier",
			  "/illustration_presentation2"
	};

	private Image[] images;

	/**
	 * Creates a new object of this type.
	 */
	public ContentLoader() {
		// One cache slot per entry of imageNames, indexed the same way. A slot stays null until
		// loadImage fills it.
		this.images = new Image[this.imageNames.length];
		this.fileCount = loadTitles();
	}

	// ********************************************************************************************
	// - TEXTES -
	// ********************************************************************************************

	/**
	 * Load titles of IDs.
	 * Load les titres ainsi que l'ID pour lequel chaque titre correspond.
	 * A utiliser au demarrage du jeu pour lister les differentes categories de mots.
	 */
	private int loadTitles() {
		byte[] textData = null;
		InputStream stream = null;
		int fileCount = 0;
		// Probes /0.txt to /5.txt and skips missing files, so a category index can differ from its
		// file id. If only 1.txt and 3.txt exist, fileIds starts {1, 3} and fileCount is 2.
		for (int i = 0; i < 6; i++) {
			try {
				stream = this.getClass().getResourceAsStream("/" + i + ".txt");
				if (stream != null) {
					// Only the first 25 bytes are read, so the title must end with ';' within
					// them. Otherwise its titles slot stays "", but the file is still counted.
					textData = new byte[25];
					ContentLoader.readFully(stream, textData, textData.length);
					String dataString = new String(textData);
					for (int j = 0; j < dataString.length(); j++) {
						if (dataString.charAt(j) == ';') {
							this.titles[fileCount] = dataString.substring(0, j);
							break;
						}
					}
					stream.close();
					this.fileIds[fileCount] = (byte) i;
					fileCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileCount;
	}

	/**
	 * Load the texts of the selected language, then its intro text.
	 * Charge les textes associes a la categorie ayant l'ID {@code fileIds[index]}.
	 * Les textes sont mis dans {@link #texts}.
	 * @param index the index of the language in {@link #fileIds}
	 */
	public final void loadTexts(int index) {
		byte[] data = null;
		String dataString = "";
		InputStream stream = null;
		int textCount = 0;
		int nextMarker = 0;
		try {
			stream = this.getClass().getResourceAsStream("/" + this.fileIds[index] + ".txt");
			// Reads at most 5000 bytes. trim() removes the zero bytes left in the unfilled part of
			// the buffer.
			data = new byte[5000];
			ContentLoader.readFully(stream, data, data.length);
			stream.close();
			dataString = (new String(data)).trim();
		} catch (Exception e) { 
			e.printStackTrace();
		}

		// Expected layout: title;, then the text count;, then index:text; entries. Each ';' is
		// followed by two filler characters, which the +3 skips.
		nextMarker = dataString.indexOf(";", 0);
		int currentPosition = nextMarker + 3;
		nextMarker = dataString.indexOf(";", currentPosition);
		textCount = Integer.parseInt(dataString.substring(currentPosition, nextMarker));
		this.texts = new String[textCount];
		currentPosition = nextMarker + 3;
		while (currentPosition < dataString.length()) {
			nextMarker = dataString.indexOf(";", currentPosition);
			int textIndex = Integer.parseInt(dataString.substring(currentPosition, dataString.indexOf(":", currentPosition)));
			String text	= dataString.substring(dataString.indexOf(":", currentPosition) + 1, dataString.indexOf(";", currentPosition));

			// Only texts 28 and 30 get $v, $t and $w substitution.
			if (28 == textIndex || 30 == textIndex) {
				text = ContentLoader.expandVariables(new StringBuffer(text));
			}
			// Each index must be below the declared count, or this store throws
			// ArrayIndexOutOfBoundsException.
			this.texts[textIndex] = text;
			currentPosition = nextMarker + 3;
		}

		System.out.println("loadIntorTxt");
		loadIntroText(index);
	}

	// Remplace les marqueurs $v, $t et $w par les valeurs correspondantes de BaseMidlet.
	private static String expandVariables(StringBuffer buffer) {
		// Each marker is two characters long. It is replaced in place, and the scan goes on over the
		// inserted value from its second character. A '$' at the very end is no marker.
		for (int i = 0; i < buffer.length() - 1; i++) {
			if (buffer.charAt(i) == '$') {
				if (buffer.charAt(i+1) == 'v') {
					buffer.delete(i, i+2);
					buffer.insert(i, BaseMidlet.replacementV.toCharArray());
				}
				else if (buffer.charAt(i+1) == 't') {
					buffer.delete(i, i+2);
					buffer.insert(i, BaseMidlet.replacementT.toCharArray());
				}
				else if (buffer.charAt(i+1) == 'w') {
					buffer.delete(i, i+2);
					buffer.insert(i, BaseMidlet.replacementW.toCharArray());
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Charge une liste de chaines de caracteres contenues dans un fichier texte,
	 * en fonction d'un param\u00E8tre.
	 * 
	 * Exemple : loadStrings(0, "help") chargera le fichier "/help" + fileIds[0] + ".txt"
	 * le separateur entre chaque string est le "#"
	 * @param which parametre, identifiant du fichier qui sera lu.
	 * @param path le nom du fichier a lire, sous-categorie incluse
	 * @return le tableau de chaines de caracteres qui a ete charge
	 */
	public final String[] loadStrings(int which, String path) {
		System.out.println("marker3");
		InputStream stream = null;
		String readString = "";
		String[] strings = null;
		int i = 0;
		int quantity	= 0; // nbre de chaines
		int further	= 0; // position dans la chaine du prochain separateur
		try {
			// The file id, not the category index, goes into the name. With fileIds {1, 3},
			// loadStrings(1, "help") opens "/help3.txt".
			stream = this.getClass().getResourceAsStream("/" + path + "" + this.fileIds[which] + ".txt");
			byte[] bytesArray = new byte[5000];
			ContentLoader.readFully(stream, bytesArray, bytesArray.length);
			stream.close();
			readString = (new String(bytesArray)).trim();   
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If reading failed, readString stays "" and null is returned, so callers must handle
		// null.
		if (readString != null && !readString.equals("")) {
			further	= readString.indexOf("#", 0);
			// Layout: count#, then strings, each ending with '#' followed by two filler
			// characters.
			quantity	= Integer.parseInt(readString.substring(0, further));
			strings = new String[quantity];
			i = further + 3;
			int element = 0;
			while (i < readString.length()) {
				strings[element] = readString.substring(i, readString.indexOf("#", i));
				further	= readString.indexOf("#", i);
				i = further + 3;
				element++;
			}
		}
		return strings;
	}

	/**
	 * Load offsets and lengths of proverbs.
	 * Charge les positions et longueur de chaque proverbe dans la bonne categorie (=> int[][] proverbOffsets)
	 * @param which specifies the category ID
	 */
	public final void loadProverbOffsets(int which) {
		InputStream stream = null;
		String readString = "";
		int proverbCount = 0; // nbre de proverbes
		int currentPosition = 0;
		int nextMarker = 0;
		try {
			stream = this.getClass().getResourceAsStream("/proverbes" + this.fileIds[which] + ".txt");
			// Files longer than 31000 bytes are cut off at that size.
			byte[] bytesArray = new byte[31000];
			ContentLoader.readFully(stream, bytesArray, bytesArray.length);
			stream.close();
			readString = (new String(bytesArray)).trim();   
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (readString != null && !readString.equals("")) {
			nextMarker = readString.indexOf("#", 0);
			proverbCount = Integer.parseInt(readString.substring(0, nextMarker));
			this.proverbOffsets = new int[proverbCount][4];
			currentPosition = nextMarker + 3;
			int element = 0;
			while (currentPosition < readString.length()) {
				// Each record is a|b|text# plus two filler characters. [0] and [1] hold the parsed
				// numbers, [2] the text's position in the trimmed string, and [3] its length.
				// readProverbText treats [2] as a byte count, so one byte per character is
				// assumed.
				this.proverbOffsets[element][0] = Integer.parseInt(readString.substring(currentPosition, readString.indexOf("|", currentPosition)));
				currentPosition = readString.indexOf("|", currentPosition) + 1;
				this.proverbOffsets[element][1] = Integer.parseInt(readString.substring(currentPosition, readString.indexOf("|", currentPosition)));
				currentPosition = readString.indexOf("|", currentPosition) + 1;
				String proverb = readString.substring(currentPosition, readString.indexOf("#", currentPosition));
				this.proverbOffsets[element][2] = currentPosition;
				this.proverbOffsets[element][3] = proverb.length();
				currentPosition = readString.indexOf("#", currentPosition) + 3;
				element++;
			}
		}
	}

	// Lit charCount octets a partir de la position offset dans le fichier des proverbes de la categorie section.
	public final String readProverbText(int section, int offset, int charCount) {
		InputStream stream = null;
		String readString = "";
		try {
			stream = this.getClass().getResourceAsStream("/proverbes" + this.fileIds[section] + ".txt");
			// The file is opened anew on every call. The first offset bytes are read and discarded
			// before charCount bytes are taken.
			byte[] skipped = new byte[offset];
			ContentLoader.readFully(stream, skipped, offset);
			byte[] bytesArray = new byte[charCount];
			ContentLoader.readFully(stream, bytesArray, charCount);
			stream.close();
			readString = (new String(bytesArray)).trim();   
		} catch (Exception e) {
			e.printStackTrace();
		}
		return readString;
	}

	// A stream may return fewer bytes than asked: reads until length bytes are in or the stream
	// ends.
	private static void readFully(InputStream stream, byte[] buffer, int length) throws IOException {
		int count = 0;
		int read;
		while (count < length && (read = stream.read(buffer, count, length - count)) > 0) {
			count += read;
		}
	}

	private void loadIntroText(int index) {
		System.out.println("marker4");
		InputStream stream = null;
		try {
			stream = this.getClass().getResourceAsStream("/intro" + this.fileIds[index] + ".txt");
			byte[] bytesArray = new byte[5000];
			ContentLoader.readFully(stream, bytesArray, bytesArray.length);
			stream.close();
			this.introText = (new String(bytesArray)).trim();   
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Call only after loadTexts and after categories and authors are assigned. A null array here
     * throws NullPointerException.
     */
    public final void release() {
        for (int i = 0; i < this.texts.length; i++){
            this.texts[i] = null;
        }
		this.texts = null;
		this.clearIntroText();
		this.releaseArrays();
	}

    private void releaseArrays() {
		this.proverbOffsets = null;
		for (int i = 0; i < this.categories.length; i++){
			this.categories[i] = null;
		}
		this.categories = null;
		for (int i = 0; i < this.authors.length; i++){
			this.authors[i] = null;
		}
		this.authors = null;
	}

	public final String getText(int which) {
		return this.texts[which];
	}

	private void clearIntroText() {
		this.introText = null;
	}


	// ********************************************************************************************
	// - SONS ET MUSIQUES -
	// ********************************************************************************************

	private String[] midiFiles = { 
			"/ValdeFen.mid" 
	};

	/**
	 * Return the filename of a MIDI file.
	 * Retourne le nom de fichier du MIDI.
	 */
	public final String getMidiFile(int which) {
		return midiFiles[which];
	}

	// ********************************************************************************************
	// - IMAGES -
	// ********************************************************************************************

    public final void loadImage(int which) {
		// An image is loaded once and kept until releaseImage or releaseAllImages clears its slot.
		if (this.images[which] == null) {
			try {
				this.images[which] = Image.createImage(this.imageNames[which] + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    // Le numero de variation est ajoute au nom du fichier, avant ".png".
    public final void loadLocalizedImage(int which, int variation) {
		if (this.images[which] == null) {
			try {
				this.images[which] = Image.createImage(this.imageNames[which] + variation + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    public final void releaseImage(int which) {
		if (this.images[which] != null) {
			this.images[which] = null;
		}
	}

    public final void releaseAllImages() {
		for (int i = 0; i < this.images.length; i++) {
			if (this.images[i] != null) {
				this.images[i] = null;
			}
		}
	}

    /**
     * Only this getter loads on demand. getImageWidth and getImageHeight need the image already
     * loaded.
     */
    public final Image getImage(int which) {
		this.loadImage(which);
		return this.images[which];
	}   

    public final int getImageWidth(int which) {
		return this.images[which].getWidth();
	}

    public final int getImageHeight(int which) {
		return this.images[which].getHeight();
	}

	public static int musicIndex	= 0;

}
