/*
 * Holds every user-visible text of the application as parallel string tables indexed by language
 * number, and pushes the selected language's strings into the shared MainCanvas. The constructor
 * records the device language code and fills languageCodes and mainCanvas.languageNames from
 * localeCodes and localeNames, so index i names the same language in both lists. buildMenus reads
 * mainCanvas.language and rebuilds the canvas's label, menu, hint and help fields and the static
 * MainCanvas.keyLabels. It also fills the private note and chord tables that getNoteName and
 * getChordTypeName read, so it must run before those two lookups, and calling it again is what
 * swaps the texts after the index changes. wrapText stands apart from the tables: it breaks a
 * string into lines sized to a pixel width, measuring with the given Font.
 */
package unnamed;

import com.sonyericsson.musicmate.MusicMate;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Each instance is tied to one MainCanvas. The static tables are shared, while languageCodes,
 * noteNames and chordTypeNames belong to the instance and are replaced by fresh Vectors each time
 * their builder runs.
 */
public final class LocalizedStrings
{

  /**
   * The canvas whose public fields this class writes: languageNames, labelTexts, the four menu
   * item lists, hintLabels and the help strings. It is set once in the constructor and is used by
   * every builder method.
   */
  private MainCanvas mainCanvas;

  /**
   * Filled from localeCodes in the same order, so position i here matches position i in every
   * label array and in mainCanvas.languageNames.
   */
  public Vector languageCodes;
  /**
   * Language code copied as is from the MIDlet at construction; it is not checked against
   * localeCodes. In the shown code only wrapText reads it, to test whether it starts with "zh".
   */
  public String locale;
  /**
   * Twelve translated note names in chromatic order from C, filled by buildMenus. getNoteName
   * reads positions 0 to 11, so it throws NullPointerException if buildMenus has not yet run.
   */
  private Vector noteNames;
  /**
   * Seven translated chord type names in the order major, 7, maj7, minor, min7, aug, dim, filled
   * by buildMenus. getChordTypeName relies on that order and, like noteNames, this stays null
   * until buildMenus runs.
   */
  private Vector chordTypeNames;
  
  /**
   * The order here defines the language index used everywhere: 0 is en-UK, 1 de-DE, 2 es-ES, 3
   * fr-FR, 4 it-IT. To add a language, append it here, in localeNames and at the same position in
   * every label and text array below. If any array is left shorter, buildMenus indexes past its
   * end for the new language.
   */
  public static final String[] localeCodes = {
    "en-UK",
    "de-DE",
    "es-ES",
    "fr-FR",
    "it-IT"};
    
  /**
   * Display names in the same order as localeCodes; they are copied into mainCanvas.languageNames to
   * serve as the language choice list.
   */
  public static final String[] localeNames = {
    "English",
    "Deutsch",
    "Espa\u00f1ol",
    "Fran\u00e7ais",
    "Italiano"};

  /**
   * Each label and text array from here on holds exactly five entries in localeCodes order and is
   * read as array[mainCanvas.language]; for example metronomeLabels[3] is the French label.
   * Entries that read the same in several languages still need their own slot so that the index
   * rule holds.
   */
  public static final String[] metronomeLabels = {
    "Metronome", 
    "Metronom",
    "Metr\u00f3nomo",
    "M\u00e9tronome",
    "Metronomo"};
    
  public static final String[] modernLabels = {
    "Modern", 
    "Modern",
    "Moderno",
    "Moderne",
    "Moderna"};
    
  public static final String[] pitchLabels = {
    "Pitch", 
    "Tonh\u00f6he", 
    "Tono",
    "Ton",
    "Tono"};
    
  /**
   * Read by buildMenus into labelTexts at position 1.
   */
  public static final String[] selectLabels = {
    "Select", 
    "W\u00e4hlen", 
    "Seleccionar",
    "S\u00e9lection",
    "Seleziona"};
    
  public static final String[] optionsLabels = {
    "Options", 
    "Optionen",
    "Opciones",
    "Options",
    "Opzioni"};
    
  /**
   * Appears in all four menu lists that buildMenus creates.
   */
  public static final String[] languageLabels = {
    "Language", 
    "Sprache",
    "Idioma",
    "Langue",
    "Lingua"};
    
  /**
   * Read by buildMenus for labelTexts and also as the last entry of subItems, guitarItems and
   * beatBoxItems.
   */
  public static final String[] backLabels = {
    "Back", 
    "Zur\u00fcck",
    "Atr\u00e1s",
    "Retour",
    "Indietro"};

  public static final String[] helpLabels = {
    "Help", 
    "Hilfe",
    "Ayuda",
    "Aide",
    "Guida"};
            
  /**
   * Yes, No and OK fill labelTexts positions 10, 11 and 12.
   */
  public static final String[] yesLabels = {
    "Yes", 
    "Ja",
    "S\u00ed",
    "Oui",
    "S\u00ec"};
    
  public static final String[] noLabels = {
    "No", 
    "Nein",
    "No",
    "Non",
    "No"};
    
  public static final String[] cancelLabels = {
    "Cancel", 
    "Abbrechen",
    "Cancelar",
    "Annuler",
    "Annulla"};

  /**
   * Used twice by buildMenus: at labelTexts position 7 and as the last entry of mainItems.
   */
  public static final String[] exitLabels = {
    "Exit", 
    "Beenden",
    "Salir",
    "Fermer",
    "Esci"};
      
  public static final String[] okLabels = {
    "OK", 
    "OK",
    "Aceptar",
    "OK",
    "OK"};

  /**
   * The two manager labels are read as the first entry of beatBoxItems and guitarItems and also as
   * the last two entries of hintLabels.
   */
  public static final String[] manageBeatsLabels = {
    "Manage beats", 
    "Beats verwalten",    
    "Administrar ritmos",
    "G\u00e9rer les rythmes",
    "Gestione ritmi"};

  public static final String[] manageGuitarsLabels = {
    "Manage guitars", 
    "Gitarren verwalten",    
    "Administrar guitarras",
    "G\u00e9rer les guitares",
    "Gestione chitarre"};

  /**
   * Download and Remove fill labelTexts positions 8 and 9.
   */
  public static final String[] downloadLabels = {
    "Download", 
    "Download",
    "Descargar",
    "T\u00e9l\u00e9charger",
    "Scarica"};
    
  public static final String[] removeLabels = {
    "Remove", 
    "Entfernen",
    "Quitar",
    "Supprimer",
    "Rimuovi"};
        
  /**
   * Start, Stop and Play fill labelTexts positions 3, 4 and 5.
   */
  public static final String[] startLabels = {
    "Start", 
    "Start",
    "Inicio",
    "D\u00e9marrer",
    "Avvia"};

  public static final String[] stopLabels = {
    "Stop", 
    "Stopp",
    "Parar",
    "Arr\u00eater",
    "Interrompi"};

  public static final String[] playLabels = {
    "Play", 
    "Spielen",
    "Reproducir",
    "Lire",
    "Riproduci"};

  public static final String[] chordsLabels = {
    "Chords", 
    "Akkorde",
    "Acordes",
    "Accords",
    "Accordi"};

  /**
   * Guitar, keyboard, metronome and beat box labels become the first four hintLabels entries, in
   * the order keyboard, guitar, metronome, beat box.
   */
  public static final String[] guitarLabels = {
    "Guitar", 
    "Gitarre",
    "Guitarra",
    "Guitare",
    "Chitarra"};

  public static final String[] keyboardLabels = {
    "Keyboard", 
    "Keyboard",
    "Teclado",
    "Clavier",
    "Tastiera"};

  public static final String[] beatBoxLabels = {
    "Beat box", 
    "Beatbox",
    "Caja de ritmos",
    "Bo\u00eete \u00e0 rythmes",
    "Beat box"};
  
  public static final String[] acousticLabels = {
    "Acoustic",
    "Akustik",
    "Ac\u00fastica",
    "Acoustique",
    "Acustica"};

  public static final String[] acousticGuitarLabels = {
    "Acoustic",
    "Akustikgitarre",
    "Guitarra ac\u00fastica",
    "Guitare acoustique",
    "Chitarra acustica"};
    
  public static final String[] distortedLabels = {
    "Distorted",
    "Verzerrt",
    "Distorsionada",
    "Distordu",
    "Distorta"};
    
  public static final String[] classicLabels = {
    "Classic",
    "Klassik",
    "Cl\u00e1sica",
    "Classique",
    "Classica"};
    
  public static final String[] popLabels = {
    "Pop",
    "Pop",
    "Pop",
    "Pop",
    "Pop"};
    
  public static final String[] rockLabels = {
    "Rock",
    "Rock",
    "Rock",
    "Rock",
    "Rock"};

  public static final String[] danceLabels = {
    "Dance",
    "Dance",
    "Dance",
    "Dance",
    "Danza"};

  public static final String[] hiphopLabels = {
    "Hiphop",
    "Hiphop",
    "Hiphop",
    "Hiphop",
    "Hiphop"};

  /**
   * Identical text in every language, but each is still stored once per locale so that any valid
   * language index works.
   */
  public static final String[] timeSig2of4Labels = {
    "2/4",
    "2/4",
    "2/4",
    "2/4",
    "2/4"};

  public static final String[] timeSig3of4Labels = {
    "3/4",
    "3/4",
    "3/4",
    "3/4",
    "3/4"};

  public static final String[] timeSig4of4Labels = {
    "4/4",
    "4/4",
    "4/4",
    "4/4",
    "4/4"};

  /**
   * The natural-note arrays use letter names at indices 0 and 1 and syllable names at indices 2 to
   * 4. buildMenus copies them into both noteNames and MainCanvas.keyLabels.
   */
  public static final String[] noteCLabels = {
    "C",
    "C",
    "Do",
    "Do",
    "Do"};

  public static final String[] noteDLabels = {
    "D",
    "D",
    "Re",
    "R\u00e9",
    "Re"};

  public static final String[] noteELabels = {
    "E",
    "E",
    "Mi",
    "Mi",
    "Mi"};

  public static final String[] noteFLabels = {
    "F",
    "F",
    "Fa",
    "Fa",
    "Fa"};

  public static final String[] noteGLabels = {
    "G",
    "G",
    "Sol",
    "Sol",
    "Sol"};

  public static final String[] noteALabels = {
    "A",
    "A",
    "La",
    "La",
    "La"};

  public static final String[] noteBLabels = {
    "B",
    "B",
    "Si",
    "Si",
    "Si"};

  /**
   * The five accidental arrays fill slots 1, 6, 8, 3 and 10 of the twelve-slot chromatic order in
   * buildMenus, for C#, F#, G#, Eb and Bb respectively.
   */
  public static final String[] noteCSharpLabels = {
    "C#",
    "C#",
    "Do sostenido",
    "Do di\u00e8se",
    "Do#"};

  public static final String[] noteFSharpLabels = {
    "F#",
    "F#",
    "Fa sostenido",
    "Fa di\u00e8se",
    "Fa#"};

  public static final String[] noteGSharpLabels = {
    "G#",
    "G#",
    "Sol sostenido",
    "Sol di\u00e8se",
    "Sol#"};

  public static final String[] noteEbLabels = {
    "Eb",
    "Eb",
    "Mib",
    "Mi b",
    "Eb"};

  public static final String[] noteBbLabels = {
    "Bb",
    "Bb",
    "Si bemol",
    "Si b\u00e9mol",
    "Sib"};

  /**
   * buildMenus adds the chord type arrays to chordTypeNames as major, seventh, maj7, minor, min7,
   * aug, dim. That order differs from the declaration order here, and the chordTypeNames order is
   * the one that matters.
   */
  public static final String[] majorLabels = {
    "major",
    "Dur",
    "mayor",
    "majeur",
    "maggiore"};
    
  public static final String[] minorLabels = {
    "minor",
    "Moll",
    "menor",
    "mineur",
    "minore"};
    
  public static final String[] seventhLabels = {
    "7",
    "7",
    "7",
    "7",
    "7"};
    
  public static final String[] maj7Labels = {
    "maj7",
    "Maj7",
    "may7",
    "maj7",
    "maj7"};
    
  public static final String[] min7Labels = {
    "min7",
    "Min7",
    "men7",
    "min7",
    "min7"};
    
  public static final String[] augLabels = {
    "aug",
    "Aug",
    "aum",
    "aug",
    "aug"};
    
  public static final String[] dimLabels = {
    "dim",
    "Dim",
    "dis",
    "dim",
    "dim"};
    
  /**
   * buildMenus joins three or four of these help arrays per screen, with single spaces, into one
   * paragraph stored on mainCanvas.
   */
  public static final String[] introTexts = {
    "Music Mate 2 is a musical utility.",
    "Music Mate 2 ist ein Musikprogramm.",
    "Music Mate 2 es una aplicaci\u00f3n de m\u00fasica.",
    "Music Mate 2 est un utilitaire musical.",
    "Music Mate 2 \u00e8 un'utility musicale."};
    
  public static final String[] mainMenuHelpTexts = {
    "There are four main functions, keyboard, guitar, metronome and beat box.",
    "Die vier Hauptfunktionen: Keyboard, Gitarre, Metronom und Beatbox.",
    "Hay cuatro funciones principales: teclado, guitarra, metr\u00f3nomo y caja de ritmos.",
    "Il y a quatre fonctions principales : le clavier, la guitare, le m\u00e9tronome et la bo\u00eete \u00e0 rythmes.",
    "Sono disponibili quattro funzioni principali: Tastiera, Chitarra, Metronomo e Beat box."};

  public static final String[] navigationHelpTexts = {
    "Move the joystick left/right to scroll between the four choices in the main menu.",
    "Dr\u00fcck die Navigationstaste links/rechts, um im Hauptmen\u00fc zu den vier Optionen zu bl\u00e4ttern.",
    "Mueve la tecla de direcci\u00f3n a la izquierda/derecha para desplazarte entre las cuatro opciones en el men\u00fa principal.",
    "D\u00e9place la touche de navigation vers la gauche/droite pour faire d\u00e9filer les quatre options du menu principal.",
    "Sposta il tasto di navigazione a sinistra o a destra per spostarti tra le quattro opzioni del menu principale."};

  public static final String[] selectHelpTexts = {
    "Select your choice by pressing Select or by pressing the joystick.",
    "Best\u00e4tige die Auswahl, indem du 'W\u00e4hlen' oder die Navigationstaste dr\u00fcckst.",
    "Selecciona la opci\u00f3n elegida pulsando Seleccionar o la tecla de direcci\u00f3n.",
    "S\u00e9lectionne l'option de ton choix en appuyant sur S\u00e9lectionner ou sur la touche de navigation.",
    "Per effettuare una scelta, premi Seleziona o il tasto di navigazione."};

  
  public static final String[] metronomeHelpTexts = {
    "Metronome is used for keeping a correct beat and rate.",
    "'Metronom' gibt Takt und Tempo vor.",
    "La opci\u00f3n Metr\u00f3nomo se utiliza para mantener un comp\u00e1s y un tempo correctos.",
    "Le M\u00e9tronome permet de conserver le rythme et la vitesse corrects.",
    "La funzione Metronomo consente di mantenere ritmo e velocit\u00e0 corretti."};

  public static final String[] metronomeRateHelpTexts = {
    "The beat can be changed between 2/4, 3/4 and 4/4 and the rate may be changed from 80 - 160 beats per minute.",
    "Verf\u00fcgbar sind die Takte 2/4, 3/4 und 4/4, das Tempo kann auf 80-160 Schl\u00e4ge pro Minute eingestellt werden.",
    "El comp\u00e1s puede cambiarse entre 2x4, 3x4 y 4x4 y el tempo entre 80 y 160 pulsaciones por minuto.",
    "Le rythme peut \u00eatre 2/4, 3/4 et 4/4 tandis que la vitesse peut \u00eatre comprise entre 80 et 160 battements par minute.",
    "Il tempo pu\u00f2 essere impostato su 2/4, 3/4 e 4/4 e la velocit\u00e0 pu\u00f2 variare da 80 a 160 battute al minuto."};

  public static final String[] metronomeOptionsHelpTexts = {
    "Move the joystick up/down to select option and left/right to change its value. Available options are metronome style, beat and rate.",
    "Dr\u00fcck die Navigationstaste oben/unten, um eine Option zu w\u00e4hlen, und links/rechts, um deren Wert zu \u00e4ndern. Verf\u00fcgbare Optionen sind Metronomstil, Takt und Tempo.",
    "Mueve la tecla de direcci\u00f3n arriba/abajo para seleccionar una opci\u00f3n y a la izquierda/derecha para cambiar su valor. Entre las opciones disponibles est\u00e1 el estilo, el comp\u00e1s y el tempo del metr\u00f3nomo.",
    "D\u00e9place la touche de navigation vers le haut/bas pour s\u00e9lectionner une option et vers la gauche/droite pour modifier sa valeur. Les options disponibles sont le style de m\u00e9tronome, le rythme et la vitesse.",
    "Sposta il tasto di navigazione in alto o in basso per selezionare un'opzione e a sinistra o a destra per modificarne il valore. Le opzioni disponibili sono Stile metronomo, Ritmo e Velocit\u00e0."};

  public static final String[] metronomeStartHelpTexts = {
    "Start and stop the metronome by pressing Start/Stop or the joystick.",
    "Dr\u00fcck die Taste 'Start/Stopp' oder die Navigationstaste, um das Metronom zu starten bzw. zu stoppen.",
    "Pulsa Iniciar/Detener o la tecla de direcci\u00f3n para iniciar o detener el metr\u00f3nomo.",
    "D\u00e9marre et arr\u00eate le m\u00e9tronome en appuyant sur D\u00e9marrer/Arr\u00eater ou sur la touche de navigation.",
    "Per avviare e interrompere la funzione Metronomo, premi Avvia/Interrompi o il tasto di navigazione."};

  
  public static final String[] guitarHelpTexts = {
    "Guitar is used for illustrating specific guitar chords by showing the correct finger positions and playing the correct sounds.",
    "Die Gitarre dient der Illustration der Akkorde mit den richtigen Fingerpositionen und dem Spielen der richtigen T\u00f6ne.",
    "La opci\u00f3n Guitarra se utiliza para ense\u00f1ar acordes de guitarra espec\u00edficos mostrando la posici\u00f3n correcta de los dedos y reproduciendo los sonidos correctos.",
    "La guitare est utilis\u00e9e pour illustrer certains accords de guitare en montrant la position correcte des doigts et en reproduisant les sons corrects.",
    "La funzione Chitarra consente di illustrare specifici accordi di chitarra mostrando l'esatta posizione delle dita e riproducendo i suoni corrispondenti."};

  public static final String[] guitarOptionsHelpTexts = {
    "Move the joystick up/down to select option and left/right to change its value. Available options are guitar style, chord and chord type.",
    "Dr\u00fcck die Navigationstaste oben/unten, um eine Option zu w\u00e4hlen, und links/rechts, um deren Wert zu \u00e4ndern. Verf\u00fcgbare Optionen sind Gitarrenstil, Akkord und Akkordtyp.",
    "Mueve la tecla de direcci\u00f3n arriba/abajo para seleccionar una opci\u00f3n y a la izquierda/derecha para cambiar su valor. Entre las opciones disponibles est\u00e1 el estilo de guitarra, el acorde y el tipo de acorde.",
    "D\u00e9place la touche de navigation vers le haut/bas pour s\u00e9lectionner une option et vers la gauche/droite pour modifier sa valeur. Les options disponibles sont le style de guitare, l'accord et le type d'accord.",
    "Sposta il tasto di navigazione in alto o in basso per selezionare un'opzione e a sinistra o a destra per modificarne il valore. Le opzioni disponibili sono Stile di chitarra, Accordo e Tipo di accordo."};

  public static final String[] guitarPlayHelpTexts = {
    "Play the selected chord by pressing Play or the joystick.",
    "Spiel den ausgew\u00e4hlten Akkord, indem du 'Spielen' oder die Navigationstaste dr\u00fcckst",
    "Para reproducir el acorde seleccionado, pulsa Reproducir o la tecla de direcci\u00f3n.",
    "Reproduit l'accord s\u00e9lectionn\u00e9 en appuyant sur Lecture ou sur la touche de navigation",
    "Per riprodurre l'accordo selezionato, premi Riproduci o il tasto di navigazione"};

  public static final String[] guitarDownloadHelpTexts = {
    "Additional guitar styles may be downloaded in the guitar manager.",
    "Zus\u00e4tzliche Gitarrenstile k\u00f6nnen in den Gitarren-Manager geladen werden.",
    "Pueden descargarse m\u00e1s estilos de guitarra al administrador de guitarra.",
    "D'autres styles de guitare peuvent \u00eatre t\u00e9l\u00e9charg\u00e9s dans le gestionnaire de guitares.",
    "\u00c8 possibile scaricare altri stili di chitarra in Gestione chitarra."};

  
  public static final String[] keyboardHelpTexts = {
    "Keyboard can be used in two ways, either for listening to specific notes or by illustrating piano chords by showing the correct finger positions and playing the correct sounds.",
    "Mit dem Keyboard kannst du einzelne Noten anh\u00f6ren oder Klavierakkorde darstellen lassen, indem die richtigen Fingerpositionen gezeigt und die richtigen T\u00f6ne gespielt werden.",
    "El teclado puede utilizarse de dos manera: para escuchar notas espec\u00edficas o para ense\u00f1ar notas de piano mostrando la posici\u00f3n correcta de los dedos y reproduciendo los sonidos correctos.",
    "Le clavier peut \u00eatre utilis\u00e9 de deux mani\u00e8res, soit pour \u00e9couter certaines notes, soit pour illustrer les cordes du piano en montrant la position correcte des doigts et en jouant les sons corrects.",
    "La funzione Tastiera pu\u00f2 essere utilizzata in due modi: per ascoltare determinate note o per illustrare gli accordi di un pianoforte mostrando l'esatta posizione delle dita e riproducendo i suoni corrispondenti."};

  public static final String[] keyboardOptionsHelpTexts = {
    "Move the joystick up/down to select option and left/right to change its value. Available options are play mode, chord and chord type.",
    "Dr\u00fcck die Navigationstaste oben/unten, um eine Option zu w\u00e4hlen, und links/rechts, um deren Wert zu \u00e4ndern. Verf\u00fcgbare Optionen sind Abspielmodus, Akkord und Akkordtyp.",
    "Mueve la tecla de direcci\u00f3n arriba/abajo para seleccionar una opci\u00f3n y a la izquierda/derecha para cambiar su valor. Entre las opciones disponibles est\u00e1 el modo de reproducci\u00f3n, el acorde y el tipo de acorde.",
    "D\u00e9place la touche de navigation vers le haut/bas pour s\u00e9lectionner une option et vers la gauche/droite pour modifier sa valeur. Les options disponibles sont le mode de lecture, l'accord et le type d'accord.",
    "Sposta il tasto di navigazione in alto o in basso per selezionare un'opzione e a sinistra o a destra per modificarne il valore. Le opzioni disponibili sono Modalit\u00e0 di riproduzione, Accordo e Tipo di accordo."};

  public static final String[] keyboardPlayHelpTexts = {
    "Play the selected note or chord by pressing Play or the joystick.",
    "Spiel die ausgew\u00e4hlte Note bzw. den Akkord, indem du 'Spielen' oder die Navigationstaste dr\u00fcckst",
    "Para tocar la nota o acorde seleccionado pulsa Reproducir o la tecla de direcci\u00f3n.",
    "Joue la note ou l'accord s\u00e9lectionn\u00e9 en appuyant sur la touche Lecture ou sur la touche de navigation.",
    "Per riprodurre la nota o l'accordo selezionato, premi Riproduci o il tasto di navigazione."};


  public static final String[] beatBoxHelpTexts = {
    "Beat box is used to play different beats for common music styles.",
    "Mit der Beatbox k\u00f6nnen unterschiedliche Beats f\u00fcr verschiedene Musikstile gespielt werden.",
    "La opci\u00f3n Caja de ritmos se utiliza para tocar distintos ritmos de estilos musicales habituales.",
    "La bo\u00eete \u00e0 rythmes permet de jouer diff\u00e9rents rythmes de styles de musique courants.",
    "La funzione Beat box consente di riprodurre diversi ritmi per comuni stili musicali."};

  public static final String[] beatBoxOptionsHelpTexts = {
    "Move the joystick up/down to select option and left/right to change its value. Available options are music style, beat and rate.",
    "Dr\u00fcck die Navigationstaste oben/unten, um eine Option zu w\u00e4hlen, und links/rechts, um deren Wert zu \u00e4ndern. Verf\u00fcgbare Optionen sind Musikstil, Takt und Tempo.",
    "Mueve la tecla de direcci\u00f3n arriba/abajo para seleccionar una opci\u00f3n y a la izquierda/derecha para cambiar su valor. Entre las opciones disponibles est\u00e1 el estilo musical, el comp\u00e1s y tempo.",
    "D\u00e9place la touche de navigation vers le haut/bas pour s\u00e9lectionner une option et vers la gauche/droite pour modifier sa valeur. Les options disponibles sont le style de musique, le rythme et la vitesse.",
    "Sposta il tasto di navigazione in alto o in basso per selezionare un'opzione e a sinistra o a destra per modificarne il valore. Le opzioni disponibili sono Stile musicale, Ritmo e Velocit\u00e0."};

  public static final String[] beatBoxStartHelpTexts = {
    "Start and stop the beat box by pressing Start/Stop or the joystick.",
    "Die Beatbox wird mit der Taste Start/Stopp bzw. der Navigationstaste gestartet bzw. gestoppt.",
    "Para iniciar y detener la caja de ritmos, pulsa Iniciar/Detener o la tecla de direcci\u00f3n.",
    "D\u00e9marre et arr\u00eate la bo\u00eete \u00e0 rythmes en appuyant sur la touche D\u00e9marrer/Arr\u00eater ou sur la touche de navigation.",
    "Per avviare e interrompere la funzione Beat box, premi Avvia/Interrompi o il tasto di navigazione."};

  public static final String[] beatBoxDownloadHelpTexts = {
    "Additional beats may be downloaded for each music style in the beat box manager.",
    "F\u00fcr die verschiedenen Musikstile k\u00f6nnen zus\u00e4tzliche Beats in den Beatbox-Manager geladen werden.",
    "Pueden descargarse m\u00e1s ritmos para cada estilo musical en el administrador de la caja de ritmos.",
    "Des rythmes suppl\u00e9mentaires peuvent \u00eatre t\u00e9l\u00e9charg\u00e9s pour chaque style de musique dans le gestionnaire de la bo\u00eete \u00e0 rythmes.",
    "Per ciascuno stile musicale \u00e8 possibile scaricare altri ritmi in Gestione ritmi."};

  
  public static final String[] manageGuitarsHelpTexts = {
    "Manage guitars is used to download additional guitar styles for the guitar or remove styles to free available memory.",
    "'Gitarren verwalten' dient dem Herunterladen zus\u00e4tzlicher Gitarrenstile f\u00fcr die Gitarre und dem L\u00f6schen vorhandener Stile, um Speicher freizugeben.",
    "La opci\u00f3n Administrar guitarras se utiliza para descargar m\u00e1s estilos para la guitarra o quitar estilos para liberar espacio en la memoria.",
    "G\u00e9rer les guitares permet de t\u00e9l\u00e9charger des styles de guitare suppl\u00e9mentaires pour la guitare ou de supprimer des styles afin de lib\u00e9rer de la m\u00e9moire.",
    "Gestione chitarre consente di scaricare altri stili di chitarra o di rimuoverne alcuni esistenti per liberare memoria."};

  public static final String[] manageGuitarsSelectHelpTexts = {
    "Move the joystick to select the guitar style you want to install or remove.",
    "W\u00e4hl mit der Navigationstaste den zu installierenden oder zu l\u00f6schenden Gitarrenstil aus.",
    "Mueve la tecla de direcci\u00f3n para seleccionar el estilo de guitarra que quieres instalar o quitar.",
    "D\u00e9place la touche de navigation pour s\u00e9lectionner le style de guitare \u00e0 installer ou \u00e0 supprimer.",
    "Sposta il tasto di navigazione per selezionare lo stile di chitarra da installare o rimuovere."};

  public static final String[] manageGuitarsActionHelpTexts = {
    "Press the joystick to begin downloading or uninstall the selected guitar style.",
    "Dr\u00fcck die Navigationstaste, um Download oder Deinstallation des ausgew\u00e4hlten Gitarrenstils zu starten.",
    "Pulsa la tecla de direcci\u00f3n para comenzar a descargar o desinstalar el estilo de guitarra seleccionado.",
    "Appuie sur la touche de navigation pour lancer le t\u00e9l\u00e9charger ou d\u00e9sinstaller le style de guitare s\u00e9lectionn\u00e9.",
    "Premi il tasto di navigazione per scaricare o disinstallare lo stile di chitarra selezionato."};
  
  public static final String[] manageBeatsHelpTexts = {
    "Manage beats is used to download additional beats for the beat box or remove beats to free available memory.",
    "'Beats verwalten' dient dem Herunterladen zus\u00e4tzlicher Beats f\u00fcr die Beatbox und dem L\u00f6schen vorhandener Beats, um Speicher freizugeben.",
    "Administrar ritmos se utiliza para descargar m\u00e1s ritmos para la caja de ritmos o para quitar ritmos y liberar espacio en la memoria.",
    "G\u00e9rer les rythmes permet de t\u00e9l\u00e9charger d'autres rythmes pour la bo\u00eete \u00e0 rythmes ou de supprimer des rythmes afin de lib\u00e9rer de la m\u00e9moire.",
    "Gestione ritmi consente di scaricare altri ritmi per la funzione Beat box o di rimuoverne alcuni esistenti per liberare memoria."};

  public static final String[] manageBeatsSelectHelpTexts = {
    "Move the joystick to select the beat you want to install or remove.",
    "Bl\u00e4ttere mit der Navigationstaste zu dem Beat, den du installieren oder l\u00f6schen willst.",
    "Mueve la tecla de direcci\u00f3n para seleccionar el ritmo que deseas instalar o quitar.",
    "D\u00e9place la touche de navigation pour s\u00e9lectionner le rythme \u00e0 installer ou \u00e0 supprimer.",
    "Sposta il tasto di navigazione per selezionare il ritmo da installare o rimuovere."};

  public static final String[] manageBeatsActionHelpTexts = {
    "Press the joystick to begin downloading or uninstall the selected beat.",
    "Dr\u00fcck die Navigationstaste, um den Download bzw. die Installation des ausgew\u00e4hlten Beats zu starten.",
    "Pulsa la tecla de navegaci\u00f3n para empezar a descargar o desinstalar el ritmo seleccionado.",
    "Appuie sur la touche de navigation pour lancer le t\u00e9l\u00e9chargement ou la d\u00e9sinstallation du rythme s\u00e9lectionn\u00e9.",
    "Premi il tasto di navigazione per scaricare o disinstallare il ritmo selezionato."};
  

  /**
   * buildMenus does not read the error and progress texts below; they follow the same rule of five
   * entries in localeCodes order.
   */
  public static final String[] errorLabels = {
    "Error",
    "Fehler",
    "Error",
    "Erreur",
    "Errore"};
    
  public static final String[] connectionLostTexts = {
    "Connection lost",
    "Verbindung unterbrochen",
    "Conexi\u00f3n perdida",
    "Connexion perdue",
    "Connessione persa"};

  public static final String[] connectionFailedTexts = {
    "Cannot establish connection",
    "Verbindung kann nicht hergestellt werden",
    "No se puede establecer la conexi\u00f3n",
    "Impossible d'\u00e9tablir la connexion",
    "Impossibile stabilire una connessione"};
    
  public static final String[] fileSystemFullTexts = {
    "Cannot download: File system full",
    "Download nicht m\u00f6glich: Dateisystem voll",
    "No se puede descargar: el sistema de archivos est\u00e1 lleno",
    "Impossible de t\u00e9l\u00e9charger : syst\u00e8me de fichiers plein",
    "Impossibile eseguire il download: file system pieno"};
        
  public static final String[] removeConfirmTexts = {
    "Remove selected item?",
    "Ausgew\u00e4hltes Objekt entfernen?",
    "\u00bfEliminar elemento seleccionado?",
    "Supprimer l'\u00e9l\u00e9ment s\u00e9lectionn\u00e9 ?",
    "Rimuovere l'elemento selezionato?"};

  public static final String[] downloadConfirmTexts = {
    "Download selected item?",
    "Ausgew\u00e4hltes Objekt herunterladen?",
    "\u00bfDescargar elemento seleccionado?",
    "T\u00e9l\u00e9charger l'\u00e9l\u00e9ment s\u00e9lectionn\u00e9 ?",
    "Scaricare l'elemento selezionato?"};
    
  public static final String[] pleaseWaitTexts = {
    "Please wait...",
    "Bitte warten...",
    "Esperar...",
    "Patiente...",
    "Attendere..."};
    
  public static final String[] downloadingTexts = {
    "Downloading",
    "Herunterladen...",
    "Descargando",
    "T\u00e9l\u00e9chargement",
    "Download in corso"};

  public static final String[] uninstallingTexts = {
    "Uninstalling",
    "Deinstallieren...",
    "Desinstalando",
    "D\u00e9sinstallation",
    "Disinstallazione in corso"};

  public static final String[] beatRemoveErrorTexts = {
    "Beat cannot be removed",
    "Beat konnte nicht entfernt werden",
    "El ritmo no se puede eliminar",
    "Impossible de supprimer le rythme",
    "Impossibile rimuovere il ritmo"};

  public static final String[] guitarStyleRemoveErrorTexts = {
    "Guitar style cannot be removed",
    "Gitarrenstil konnte nicht entfernt werden",
    "El estilo de guitarra no se puede eliminar",
    "Impossible de supprimer le style de guitare",
    "Impossibile rimuovere lo stile di chitarra"};
  
  
  /**
   * Order matters here: mainCanvas must be stored before initLanguages runs, because initLanguages
   * writes mainCanvas.languageNames. Menus, labels, note and chord names are not built in the
   * constructor. buildMenus must be called separately once mainCanvas.language holds a valid
   * index.
   */
  public LocalizedStrings(MusicMate mainMIDlet, MainCanvas mainCanvas)
  {
    this.mainCanvas = mainCanvas;
    
    // Only the raw code is kept. It does not choose the language index; buildMenus reads that from
    // mainCanvas.language instead.
    locale = mainMIDlet.languageCode;
    initLanguages();

	  new Vector();
  }


  /**
   * Replaces both language lists on each call. languageCodes and mainCanvas.languageNames are built
   * together so their indices stay aligned.
   */
  private void initLanguages()
  {
    languageCodes = new Vector();
    // languageNames is created here, empty, before initLocaleNames appends to it. Calling
    // initLocaleNames on its own would append to whatever list is already there.
    mainCanvas.languageNames = new Vector();
    // Copies the codes one by one in array order, so getLanguage(i) returns localeCodes[i].
    for (int i = 0; i < localeCodes.length; i++)
      languageCodes.addElement(localeCodes[i]);
    initLocaleNames();
  }
  
  
  /**
   * Appends one display name per locale, in localeNames order. The position of a name in languageNames
   * therefore equals its language index.
   */
  private void initLocaleNames()
  {
    for (int i = 0; i < localeNames.length; i++)
    {
      mainCanvas.languageNames.addElement(localeNames[i]);
    }
  }

  
  
  /**
   * Returns the code for language index i; for example getLanguage(2) gives "es-ES". An index
   * outside 0 to 4 makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
   */
  public final String getLanguage(int i)
  {
    return (String) languageCodes.elementAt(i);
  }
  
  
  /**
   * Rebuilds every language-dependent field from scratch, using mainCanvas.language as the column
   * index into the tables, so calling it after that index changes swaps all texts at once. The
   * index must be 0 to 4. Any other value throws ArrayIndexOutOfBoundsException at the first table
   * read, after labelTexts has already been replaced by a new Vector holding only an empty string.
   */
  public final void buildMenus()
  {
    // load translated text labels
	  mainCanvas.labelTexts = new Vector();
    // Position 0 holds an empty label, so the rest fall at fixed positions: Select 1, Options 2,
    // Start 3, Stop 4, Play 5, Cancel 6, Exit 7, Download 8, Remove 9, Yes 10, No 11, OK 12 and
    // Back 13. Inserting or reordering an entry shifts every position after it.
    mainCanvas.labelTexts.addElement("");
	  mainCanvas.labelTexts.addElement(selectLabels[mainCanvas.language]);
    mainCanvas.labelTexts.addElement(optionsLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(startLabels[mainCanvas.language]);
    mainCanvas.labelTexts.addElement(stopLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(playLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(cancelLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(exitLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(downloadLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(removeLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(yesLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(noLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(okLabels[mainCanvas.language]);
	  mainCanvas.labelTexts.addElement(backLabels[mainCanvas.language]);

	  // mainItems ends with Exit. subItems below has the same first two entries but ends with
	  // Back.
	  mainCanvas.mainItems = new Vector();
	  mainCanvas.mainItems.addElement(languageLabels[mainCanvas.language]);
	  mainCanvas.mainItems.addElement(helpLabels[mainCanvas.language]);
	  mainCanvas.mainItems.addElement(exitLabels[mainCanvas.language]);
	  mainCanvas.subItems = new Vector();
	  mainCanvas.subItems.addElement(languageLabels[mainCanvas.language]);
	  mainCanvas.subItems.addElement(helpLabels[mainCanvas.language]);
	  mainCanvas.subItems.addElement(backLabels[mainCanvas.language]);
	  // guitarItems and beatBoxItems put their manager entry first, ahead of Language, Help and
	  // Back.
	  mainCanvas.guitarItems = new Vector();
	  mainCanvas.guitarItems.addElement(manageGuitarsLabels[mainCanvas.language]);
	  mainCanvas.guitarItems.addElement(languageLabels[mainCanvas.language]);
	  mainCanvas.guitarItems.addElement(helpLabels[mainCanvas.language]);
	  mainCanvas.guitarItems.addElement(backLabels[mainCanvas.language]);
	  mainCanvas.beatBoxItems = new Vector();
	  mainCanvas.beatBoxItems.addElement(manageBeatsLabels[mainCanvas.language]);
	  mainCanvas.beatBoxItems.addElement(languageLabels[mainCanvas.language]);
	  mainCanvas.beatBoxItems.addElement(helpLabels[mainCanvas.language]);
	  mainCanvas.beatBoxItems.addElement(backLabels[mainCanvas.language]);

	  // Six hints in the order keyboard, guitar, metronome, beat box, manage beats, manage
	  // guitars.
	  mainCanvas.hintLabels = new Vector();
	  mainCanvas.hintLabels.addElement(keyboardLabels[mainCanvas.language]);
	  mainCanvas.hintLabels.addElement(guitarLabels[mainCanvas.language]);
	  mainCanvas.hintLabels.addElement(metronomeLabels[mainCanvas.language]);
	  mainCanvas.hintLabels.addElement(beatBoxLabels[mainCanvas.language]);
	  mainCanvas.hintLabels.addElement(manageBeatsLabels[mainCanvas.language]);
	  mainCanvas.hintLabels.addElement(manageGuitarsLabels[mainCanvas.language]);
	  // Writes into a static array of MainCanvas, so the change is shared through the class rather
	  // than held by this canvas instance, and the array needs at least twelve slots. Slots run
	  // chromatically from C at 0 to B at 11, with flat spellings in slots 3 and 10.
	  MainCanvas.keyLabels[0] = noteCLabels[mainCanvas.language];
	  MainCanvas.keyLabels[1] = noteCSharpLabels[mainCanvas.language];
	  MainCanvas.keyLabels[2] = noteDLabels[mainCanvas.language];
	  MainCanvas.keyLabels[3] = noteEbLabels[mainCanvas.language];
	  MainCanvas.keyLabels[4] = noteELabels[mainCanvas.language];
	  MainCanvas.keyLabels[5] = noteFLabels[mainCanvas.language];
	  MainCanvas.keyLabels[6] = noteFSharpLabels[mainCanvas.language];
	  MainCanvas.keyLabels[7] = noteGLabels[mainCanvas.language];
	  MainCanvas.keyLabels[8] = noteGSharpLabels[mainCanvas.language];
	  MainCanvas.keyLabels[9] = noteALabels[mainCanvas.language];
	  MainCanvas.keyLabels[10] = noteBbLabels[mainCanvas.language];
	  MainCanvas.keyLabels[11] = noteBLabels[mainCanvas.language];
	  // Holds the same twelve names in the same order as keyLabels. getNoteName depends on these
	  // positions.
	  noteNames = new Vector();
	  noteNames.addElement(noteCLabels[mainCanvas.language]);
	  noteNames.addElement(noteCSharpLabels[mainCanvas.language]);
	  noteNames.addElement(noteDLabels[mainCanvas.language]);
	  noteNames.addElement(noteEbLabels[mainCanvas.language]);
	  noteNames.addElement(noteELabels[mainCanvas.language]);
	  noteNames.addElement(noteFLabels[mainCanvas.language]);
	  noteNames.addElement(noteFSharpLabels[mainCanvas.language]);
	  noteNames.addElement(noteGLabels[mainCanvas.language]);
	  noteNames.addElement(noteGSharpLabels[mainCanvas.language]);
	  noteNames.addElement(noteALabels[mainCanvas.language]);
	  noteNames.addElement(noteBbLabels[mainCanvas.language]);
	  noteNames.addElement(noteBLabels[mainCanvas.language]);
    // getChordTypeName returns positions 0 to 6 here for the keys major, 7, maj7, minor, minor7,
    // aug and dim.
    chordTypeNames = new Vector();
    chordTypeNames.addElement(majorLabels[mainCanvas.language]);
    chordTypeNames.addElement(seventhLabels[mainCanvas.language]);
    chordTypeNames.addElement(maj7Labels[mainCanvas.language]);
    chordTypeNames.addElement(minorLabels[mainCanvas.language]);
    chordTypeNames.addElement(min7Labels[mainCanvas.language]);
    chordTypeNames.addElement(augLabels[mainCanvas.language]);
    chordTypeNames.addElement(dimLabels[mainCanvas.language]);
    // Each help paragraph is its parts joined by single spaces, with no trailing space. For
    // language 0, mainHelp is the intro sentence followed by the main menu, navigation and select
    // sentences.
    mainCanvas.mainHelp = introTexts[mainCanvas.language] + " " +
                   mainMenuHelpTexts[mainCanvas.language] + " " +
                      navigationHelpTexts[mainCanvas.language] + " " +
                        selectHelpTexts[mainCanvas.language];
    mainCanvas.metronomeHelp = metronomeHelpTexts[mainCanvas.language] + " " +
                        metronomeRateHelpTexts[mainCanvas.language] + " " +
                      metronomeOptionsHelpTexts[mainCanvas.language] + " " +
                        metronomeStartHelpTexts[mainCanvas.language];
    mainCanvas.guitarHelp = guitarHelpTexts[mainCanvas.language] + " " +
                     guitarOptionsHelpTexts[mainCanvas.language] + " " +
                       guitarPlayHelpTexts[mainCanvas.language] + " " +
                   guitarDownloadHelpTexts[mainCanvas.language];
    // Keyboard help joins three parts; it has no download sentence.
    mainCanvas.keyboardHelp = keyboardHelpTexts[mainCanvas.language] + " " +
                   keyboardOptionsHelpTexts[mainCanvas.language] + " " +
                     keyboardPlayHelpTexts[mainCanvas.language];
    mainCanvas.beatBoxHelp = beatBoxHelpTexts[mainCanvas.language] + " " +
                     beatBoxOptionsHelpTexts[mainCanvas.language] + " " +
                       beatBoxStartHelpTexts[mainCanvas.language] + " " +
                    beatBoxDownloadHelpTexts[mainCanvas.language];
    // The two manager help strings also join three parts each: what the manager is for, how to
    // pick an item, and how to start the action.
    mainCanvas.manageGuitarsHelp = manageGuitarsHelpTexts[mainCanvas.language] + " " +
                       manageGuitarsSelectHelpTexts[mainCanvas.language] + " " +
                       manageGuitarsActionHelpTexts[mainCanvas.language];
    mainCanvas.manageBeatsHelp = manageBeatsHelpTexts[mainCanvas.language] + " " +
                      manageBeatsSelectHelpTexts[mainCanvas.language] + " " +
                      manageBeatsActionHelpTexts[mainCanvas.language];

  }



  /**
   * Maps an internal key spelling to its translated name through noteNames. Only the twelve exact,
   * case-sensitive spellings below match; for example, with language 2, "Bb" selects index 10 and
   * returns "Si bemol". Any other string, such as "Db", returns the literal "fail", and a null key
   * throws NullPointerException at key.equals.
   */
  public final String getNoteName(String key)
  {  
    if (key.equals("C"))
      return (String) noteNames.elementAt(0);
    else if (key.equals("C#"))
      return (String) noteNames.elementAt(1);
    else if (key.equals("D"))
      return (String) noteNames.elementAt(2);
    else if (key.equals("Eb"))
      return (String) noteNames.elementAt(3);
    else if (key.equals("E"))
      return (String) noteNames.elementAt(4);
    else if (key.equals("F"))
      return (String) noteNames.elementAt(5);
    else if (key.equals("F#"))
      return (String) noteNames.elementAt(6);
    else if (key.equals("G"))
      return (String) noteNames.elementAt(7);
    else if (key.equals("G#"))
      return (String) noteNames.elementAt(8);
    else if (key.equals("A"))
      return (String) noteNames.elementAt(9);
    else if (key.equals("Bb"))
      return (String) noteNames.elementAt(10);
    else if (key.equals("B"))
      return (String) noteNames.elementAt(11);
    else
      return "fail";
  }


  /**
   * Uses the same scheme for chord types: major, 7, maj7, minor, minor7, aug and dim map to
   * positions 0 to 6 of chordTypeNames. For example, "minor" with language 1 returns "Moll". The
   * key for position 4 is "minor7", and any unmatched string returns "fail".
   */
  public final String getChordTypeName(String type)
  {
    if (type.equals("major"))
      return (String) chordTypeNames.elementAt(0);
    else if (type.equals("7"))
      return (String) chordTypeNames.elementAt(1);
    else if (type.equals("maj7"))
      return (String) chordTypeNames.elementAt(2);
    else if (type.equals("minor"))
      return (String) chordTypeNames.elementAt(3);
    else if (type.equals("minor7"))
      return (String) chordTypeNames.elementAt(4);
    else if (type.equals("aug"))
      return (String) chordTypeNames.elementAt(5);
    else if (type.equals("dim"))
      return (String) chordTypeNames.elementAt(6);
    else
      return "fail";
  }



  // splits text into lines that fit into the given width; words wider than a line are broken
  public final String[] wrapText(String text, int width, Font font)
  {
    // word holds a too-wide word while it is being cut. line is the line being filled; outside
    // Chinese mode it carries a trailing space after each placed word.
    String word = "";
    String line = "";
    // words is the token list from the splitting phase; lines collects finished lines, which
    // become the result array.
    Vector words = new Vector();
    Vector lines = new Vector();
    // Separator used for splitting: one space character. A run of spaces therefore yields empty
    // words, and each still adds a space to the line.
    String str = " ";
    // True when the previous step started a fresh line, either at the start or after a flush.
    // Only then is a word that does not fit cut, instead of moving it to a new line.
    boolean newWord = true;
    // Set by each placement step and copied into newWord at the end of that step. It is true only
    // after a line was flushed so that a word can be retried.
    boolean brokenWord;
    // Switches both phases: text is split into per-character tokens, and no space is appended
    // after a fitted token.
    boolean chinese = false;
    // charSize is the index in text where the next word starts during splitting. startPos is the
    // index of the space found after it, or -1 once none is left.
    int charSize = 0;
    int startPos = 0;
    int n;

    // For locales starting with "zh", each character becomes its own token, so a line can break
    // between any two characters.
    if (locale.startsWith("zh"))
    {

      for (int i = 0; i < text.length(); i++)
      {
        words.addElement(text.substring(i, i + 1));
      }
      chinese = true;

    } 
    else while (startPos != -1)
    {

      // Finds the next space from charSize. Example: for "ab cd", indexOf gives 2, so the word is
      // "ab" and charSize becomes 3. The next search returns -1, so "cd" is taken as the tail, and
      // startPos of -1 ends the loop. Empty text yields one empty word.
      if ((startPos = text.indexOf(str, charSize)) != -1)
      {
        words.addElement(text.substring(charSize, startPos));
        // Steps past the space so that the next search and substring begin on the following
        // character.
        charSize = startPos + 1;
      }
      else
        words.addElement(text.substring(charSize, text.length()));

    }

    // Second phase: place the words greedily, measuring each candidate line in pixels with the
    // font.
    n = 0;
    while (n < words.size())
    {

      // Measures the current line, including its trailing space, plus the next word without one.
      int lineWidth = font.stringWidth(line + words.elementAt(n));

      // The word fits, so it is appended. Worked example with one-pixel characters, width 5 and
      // "ab cd efg": "ab" gives line "ab ", then "ab cd" is 5 wide and fits, giving "ab cd ". Then
      // "ab cd efg" is 9 wide and goes to the flush branch.
      if (lineWidth <= width)
      {
        line = line + words.elementAt(n);
        // Chinese tokens are joined directly. Other words get one space after them, and that space
        // counts toward the next measurement.
        if (!chinese)
          line += " ";
        brokenWord = false;
      }
      else
      {

        // A fresh line still cannot hold the word, so the word is cut instead of deferred again;
        // this stops the loop from retrying the same word endlessly.
        if (newWord)
        {
          word = (String) words.elementAt(n);

          // charCount ends as the number of removed characters plus one. The cut keeps the longest
          // prefix that fits.
          int charCount = 1;
          // The rest of the word starts the line, so a next word that does not fit beside it
          // flushes that line first.
          brokenWord = false;

          // Drops one trailing character at a time. Example with width 3 and one-pixel characters
          // on "abcdefg": four removals leave "abc", with charCount 5. If even a single character
          // is too wide, the prefix shrinks to an empty string, which measures 0.
          while (font.stringWidth(word) > width)
          {
            word = word.substring(0, word.length() - 1);
            charCount++;
          }
          // The fitting prefix is added as a line of its own, without a trailing space.
          lines.addElement(word);
          // Reloads the full word, because word was shortened above.
          word = (String) words.elementAt(n);
          // Takes the last charCount - 1 characters, which are the part removed above. For
          // "abcdefg" with charCount 5 that is substring(3, 7), "defg", which starts the next line
          // with a space appended. Only one cut is made per word.
          line = word.substring(word.length() - (charCount 
                  - 1), word.length()) + " ";

        } 
        else
        {

          // Flushes the filled line as it is, trailing space included.
          lines.addElement(line);
          line = "";
          brokenWord = true;
          // Steps back so that the n++ below lands on the same word again, which is then retried
          // against an empty line with newWord true. Continuing the width 5 example, "efg" is
          // retried and becomes line "efg ".
          n = n - 1;
        }

      }

      // Adds the open line once the last word is handled. In the flush branch n was just
      // decremented, so this does not fire there, and the retried word is added on its own later
      // pass. The width 5 example ends as "ab cd " and "efg ".
      if (n == words.size() - 1)
        lines.addElement(line);

      newWord = brokenWord;
      n++;

    }
    // Copies the Vector into an array in line order. An empty text in "zh" mode yields an empty
    // array, because no tokens are ever placed.
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++)
      result[i] = (String) lines.elementAt(i);
    // Requests a garbage collection pass after building the temporary strings and vectors above;
    // System.gc is only a hint to the virtual machine.
    System.gc();
    return result;
  }


}
