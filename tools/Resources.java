/*
 * Writes the game's resource files into src/main/resources: placeholder images, the two fonts,
 * the strings, the trig table, the animations, the table's collision maps and the music.
 * Run by hand from the project folder: java tools/Resources.java
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * All files go under OUT, which must already exist, because FileOutputStream creates no folders.
 */
public class Resources {
	static final String OUT = "src/main/resources/";
	// The glyphs of both fonts, in the order of Pinball's charIndex
	static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ/!:?.-'\u00ca\u00c9\u00c8\u00c7\u00d4*\"\u00c0,\u00cc\u00d1\u00da\u00c1\u00d3\u00aa\u00a1\u00cd\u00d6\u00c4\u00dc#\u00d9\u0152";
	// Characters the strings may use: the glyphs' own and lower case, and the space
	static final String TEXT = GLYPHS + "abcdefghijklmnopqrstuvwxyz \u00ea\u00e9\u00e8\u00e7\u00f4\u00e0\u00ec\u00f1\u00fa\u00e1\u00f3\u00ed\u00f6\u00e4\u00fc\u00f9";

	public static void main(String[] args) throws IOException {
		images();
		fonts();
		strings();
		sincos();
		animations();
		maps();
		music();
	}

	// ---- files

	// Data read by Pinball.readResource: a 4-byte little-endian length first
	static void resource(String name, byte[] data) throws IOException {
		// A 300-byte resource starts with 2C 01 00 00.
		try (FileOutputStream out = new FileOutputStream(OUT + name)) {
			int n = data.length;
			out.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
			out.write(data);
		}
	}

	/**
	 * ByteArrayOutputStream.write keeps only the low 8 bits, so no masking is needed: 0x1234 gives
	 * 34 12.
	 */
	static void le16(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
	}

	static void le32(ByteArrayOutputStream out, int v) {
		le16(out, v);
		le16(out, v >> 16);
	}

	// ---- images

	static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		// PNG wants the length and CRC big-endian, which is how DataOutputStream writes them. The
		// CRC covers the type and data but not the length.
		out.writeInt(data.length);
		byte[] t = type.getBytes("ISO-8859-1");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}

	static byte[] rgb(int[] palette) {
		byte[] b = new byte[palette.length * 3];
		for (int i = 0; i < palette.length; i++) {
			b[3 * i] = (byte) (palette[i] >> 16);
			b[3 * i + 1] = (byte) (palette[i] >> 8);
			b[3 * i + 2] = (byte) palette[i];
		}
		return b;
	}

	/**
	 * An 8-bit indexed PNG. With gamePalette, an ancillary chunk right after PLTE (at byte 54
	 * for 3 colours) holds those colours and the CRC of a PLTE chunk of them, which
	 * Pinball.loadImage copies over PLTE; colour 0 is then transparent.
	 */
	static byte[] png(int w, int h, int[] palette, byte[] pixels, int[] gamePalette,
			boolean transparent) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		new DataOutputStream(header).writeInt(w);
		new DataOutputStream(header).writeInt(h);
		// Bit depth 8 and colour type 3 (palette), then default compression, default filter and no
		// interlace.
		header.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "PLTE", rgb(palette));
		// gamePalette needs as many colours as palette, or its bytes would not fit over PLTE's
		// data and CRC. The lower-case first letter of gmPl marks it ancillary, so decoders that
		// don't know it skip it.
		if (gamePalette != null) {
			byte[] colours = rgb(gamePalette);
			CRC32 crc = new CRC32();
			crc.update("PLTE".getBytes("ISO-8859-1"));
			crc.update(colours);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(colours);
			new DataOutputStream(data).writeInt((int) crc.getValue());
			chunk(out, "gmPl", data.toByteArray());
		}
		// One alpha entry: colour 0 is fully transparent and all others stay opaque.
		if (transparent)
			chunk(out, "tRNS", new byte[] { 0 });
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < h; y++) {
				// Each row starts with filter type 0 (none). pixels must hold w * h indices, row
				// by row.
				z.write(0);
				z.write(pixels, y * w, w);
			}
		}
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	/**
	 * All-zero pixels make every pixel the one palette colour. Index 0 is written as i1.
	 */
	static void flat(int index, int w, int h, int colour) throws IOException {
		resource("i" + (index + 1), png(w, h, new int[] { colour }, new byte[w * h], null, false));
	}

	static void images() throws IOException {
		// Table: top (y 0..239), middle band (y 240..299) of left part, launcher art and right
		// part, bottom (y 300..439); 212 px wide.
		flat(1, 212, 240, 0x1e5a3c);
		// The band's three widths add up: 80 + 50 + 82 = 212. The heights 240 + 60 + 140 = 440
		// match the map height H.
		flat(2, 80, 60, 0x1e5a3c);
		flat(3, 82, 60, 0x1e5a3c);
		flat(0, 212, 140, 0x1e5a3c);
		for (int level = 0; level < 4; level++) {
			// Level 3 gives 0x28643c + 3 * 0x140a00 = 0x64823c. Launchers and marks interleave as
			// i35 to i42.
			flat(35 + 2 * level, 50, 60, 0x28643c + level * 0x140a00);
			// Launcher sub-level marks: three frames of 8, 16 and 24 px
			flat(34 + 2 * level, 24, 8, 0xf0c828);
		}
		flat(30, 68, 31, 0x503c28);
		flat(45, 14, 8, 0x4a4a5a);
		// Ball on the right half, menu marker on the left
		flat(4, 18, 9, 0xd2d2dc);
		flat(8, 200, 120, 0x2850a0);
		flat(9, 200, 120, 0xa03c28);
		flat(10, 160, 60, 0x1e5a3c);
		flat(33, 64, 16, 0xf0c828);
		flat(47, 16, 8, 0x606070);
		flat(48, 16, 8, 0x606070);
		flat(6, 26, 16, 0xf0f0f0);
		flat(42, 26, 16, 0xf0f0f0);
		flat(7, 20, 20, 0xff5050);
		flat(46, 24, 14, 0xff5050);
		flat(11, 25, 16, 0x8c8ca0);
		flat(12, 8, 8, 0xffd200);
		flat(13, 8, 8, 0xffd200);
		flat(14, 8, 8, 0xffd200);
		flat(15, 22, 44, 0xff8c28);
		flat(44, 22, 44, 0xff8c28);
		flat(16, 8, 8, 0x50ff50);
		flat(17, 8, 10, 0x50c8ff);
		flat(43, 8, 10, 0x50c8ff);
		flat(19, 10, 20, 0xb4b4b4);
		for (int i = 20; i <= 23; i++)
			flat(i, 10, 10, 0xff50ff);
		for (int i = 24; i <= 27; i++)
			flat(i, 8, 8, 0x50ffff);
		flat(28, 8, 8, 0xffa0a0);
		flat(29, 8, 8, 0xa0ffa0);
		flat(31, 10, 10, 0xffffa0);
		flat(32, 12, 12, 0xa0a0ff);
		flat(49, 10, 10, 0x000000);
	}

	// ---- fonts

	/**
	 * A glyph strip: colour 1 the glyph, colour 2 its shadow, colour 0 transparent. Writes the
	 * image and its width table.
	 */
	static void font(int index, String widths, int height, int size, int baseline,
			int[] palette, int[] gamePalette) throws IOException {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Font face = new Font("DejaVu Sans", Font.BOLD, size);
		FontMetrics metrics = probe.getGraphics().getFontMetrics(face);
		byte[] width = new byte[GLYPHS.length()];
		int total = 0;
		for (int i = 0; i < width.length; i++)
			total += width[i] = (byte) (metrics.charWidth(GLYPHS.charAt(i)) + 1);
		BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = strip.createGraphics();
		g.setFont(face);
		g.setColor(Color.WHITE);
		for (int i = 0, x = 0; i < width.length; x += width[i++])
			g.drawString(GLYPHS.substring(i, i + 1), x, baseline);
		byte[] pixels = new byte[total * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < total; x++)
				if ((strip.getRGB(x, y) & 0xff) > 0)
					pixels[y * total + x] = 1;
				else if (x > 0 && y > 0 && (strip.getRGB(x - 1, y - 1) & 0xff) > 0)
					pixels[y * total + x] = 2;
		// Indices 5 and 18 are written as i6 and i19.
		resource("i" + (index + 1), png(total, height, palette, pixels, gamePalette, true));
		resource(widths, width);
	}

	static void fonts() throws IOException {
		// Text: dark on the menus' light grey, light on the game's black
		font(5, "fs", 12, 10, 10, new int[] { 0xf0f0f0, 0x141e50, 0xa0a0b4 },
				new int[] { 0x000000, 0xffffff, 0x505050 });
		font(18, "fb", 17, 14, 14, new int[] { 0xf0f0f0, 0x1e5a3c, 0xa0b4a0 }, null);
	}

	// ---- strings

	static final String[] MENU_EN = {
		"Select", "Back", "Language", "English", "Sound", "On", "Off", "New game",
		"Multiplayer", "High scores", "Settings", "Help", "About", "Exit",
		"Number of players", "Controls", "Left flipper", "Right flipper", "Launch",
		"Both flippers", "Nudge",
		// 21-45: about
		"Pinball", "Flip, nudge and score on a scrolling table.",
		"Table", "Three bumpers, three targets, two holes, a ramp, an orbit and three kickbacks.",
		"Scores", "Every 40000 points lights the bonus and raises the launcher.",
		"Balls", "Three balls each, a bonus ball for the leader and a draw for one more.",
		"Players", "One to four players take turns.",
		"Saving", "Your settings and the high scores stay on the phone.",
		"Keys", "4 and 6: flippers.", "5: hold, then let go to launch.", "#: both flippers.",
		"*: nudge the table.", "Either soft key in game: options.",
		"Art", "Plain placeholders stand in", "for the table art.", "The music tracks are silent.",
		"Thank you", "for playing!",
		"Have fun!",
		"Version", "Options", "Continue", "High score", "Enter your name", "Loading",
		// 52-76: rules
		"Bumpers", "Each bumper hit scores 1000.",
		"Targets", "Light the three top targets for 5000.",
		"Holes", "The right hole lights a letter and scores 2500.",
		"The fifth letter scores four times that and lights the kickbacks.",
		"The hole in the centre bumper scores 4000.",
		"Ramp", "The ramp scores 2000, then 4000, 8000 and 16000.",
		"The flashing light shows the next one.", "After the fourth the count starts again.",
		"The ball rides over the table.",
		"Left shot", "It scores 1500, 3000, then 5000 each time.",
		"Orbit", "Go up the left orbit for a combo of 4000.",
		"Kickbacks", "A lit kickback sends the ball back once.",
		"Bonus", "Every 40000 points raises the launcher by a level.",
		"Nudge", "Three nudges in quick succession tilt the table.",
		"End of game", "The leader wins a bonus ball, and a number draw gives one more ball.",
		"Keep the ball in play with the flippers.", "Score all you can with three balls.",
		"Game over", "Player" };

	static final String[] MENU_FR = {
		"Choisir", "Retour", "Langue", "Fran\u00e7ais", "Son", "Oui", "Non", "Nouvelle partie",
		"Multijoueur", "Records", "R\u00e9glages", "Aide", "\u00c0 propos", "Quitter",
		"Nombre de joueurs", "Commandes", "Flipper gauche", "Flipper droit", "Lancer",
		"Deux flippers", "Secouer",
		"Flipper", "Frappez, secouez et marquez sur une table qui d\u00e9file.",
		"Table", "Trois bumpers, trois cibles, deux trous, une rampe, une orbite et trois kickbacks.",
		"Points", "Tous les 40000 points, le bonus s'allume et le lanceur monte.",
		"Billes", "Trois billes chacun, une bille bonus au premier et un tirage pour une de plus.",
		"Joueurs", "De un \u00e0 quatre joueurs jouent \u00e0 tour de r\u00f4le.",
		"Sauvegarde", "Vos r\u00e9glages et les records restent sur le t\u00e9l\u00e9phone.",
		"Touches", "4 et 6: flippers.", "5: tirez, puis lancez en levant le doigt.",
		"#: deux flippers.", "*: secouer la table.", "Une touche de menu en jeu: options.",
		"Dessins", "De simples aplats tiennent", "lieu de dessins.", "La musique est muette.",
		"Merci", "d'avoir jou\u00e9!",
		"Amusez-vous bien!",
		"Version", "Options", "Continuer", "Record", "Entrez votre nom", "Chargement",
		"Bumpers", "Chaque bumper touch\u00e9 rapporte 1000.",
		"Cibles", "Allumez les trois cibles du haut pour 5000.",
		"Trous", "Le trou de droite allume une lettre et rapporte 2500.",
		"La cinqui\u00e8me lettre rapporte quatre fois plus et allume les kickbacks.",
		"Le trou du bumper central rapporte 4000.",
		"Rampe", "La rampe rapporte 2000, puis 4000, 8000 et 16000.",
		"La lumi\u00e8re qui clignote montre la suivante.",
		"Apr\u00e8s la quatri\u00e8me, le compte repart.", "La bille passe au-dessus de la table.",
		"Tir gauche", "Il rapporte 1500, 3000, puis 5000 \u00e0 chaque fois.",
		"Orbite", "Montez par l'orbite gauche pour un combo de 4000.",
		"Kickbacks", "Un kickback allum\u00e9 renvoie la bille une fois.",
		"Bonus", "Tous les 40000 points, le lanceur monte d'un niveau.",
		"Secousse", "Trois secousses rapproch\u00e9es font tilt.",
		"Fin de partie", "Le premier gagne une bille bonus, et un tirage donne une bille de plus.",
		"Gardez la bille en jeu avec les flippers.", "Marquez le plus possible avec trois billes.",
		"Partie termin\u00e9e", "Joueur" };

	static final String[] INGAME_EN = { "Player", "Ball ", "Too bad!", "Ouch!", "Next time!",
		"Left shot 1500", "Left shot 3000", "Left shot 5000", "Left shot 5000",
		"Ramp 2000", "Ramp 4000", "Ramp 8000", "Ramp 16000", "Combo!", "Great combo!",
		"Careful!", "Bonus ball", "Number", "No match", "Extra ball" };

	static final String[] INGAME_FR = { "Joueur", "Bille ", "Dommage!", "Ouille!", "La prochaine fois!",
		"Tir gauche 1500", "Tir gauche 3000", "Tir gauche 5000", "Tir gauche 5000",
		"Rampe 2000", "Rampe 4000", "Rampe 8000", "Rampe 16000", "Combo!", "Super combo!",
		"Attention!", "Bille bonus", "Num\u00e9ro", "Pas de gagnant", "Bille en plus" };

	// 2-byte little-endian count, then each string: 2-byte length and one Latin-1 byte a character
	static void strings(String name, String[]... blocks) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<String> all = new ArrayList<>();
		for (String[] block : blocks)
			for (String s : block)
				all.add(s);
		le16(out, all.size());
		for (String s : all) {
			// A character outside TEXT stops the run rather than reaching the game without a
			// glyph.
			for (char c : s.toCharArray())
				if (TEXT.indexOf(c) < 0)
					throw new IllegalArgumentException("no glyph for '" + c + "' in " + s);
			// ISO-8859-1 gives one byte a character, so this count matches the bytes written.
			le16(out, s.length());
			out.write(s.getBytes("ISO-8859-1"));
		}
		// Written directly, without the 4-byte length prefix that resource() adds.
		try (FileOutputStream file = new FileOutputStream(OUT + name)) {
			out.writeTo(file);
		}
	}

	static void strings() throws IOException {
		// The English block comes first, so French string i sits at 81 + i in the menu file and at
		// 20 + i in the in-game file.
		if (MENU_EN.length != 81 || MENU_FR.length != 81 || INGAME_EN.length != 20
				|| INGAME_FR.length != 20)
			throw new IllegalStateException("81 menu and 20 in-game strings a language");
		strings("menu_strings.str", MENU_EN, MENU_FR);
		strings("ingame_strings.str", INGAME_EN, INGAME_FR);
	}

	// The sines of 0..359 degrees, y down, as decimal text
	static void sincos() throws IOException {
		String[] sines = new String[360];
		for (int d = 0; d < 360; d++)
			sines[d] = String.format(Locale.ROOT, "%.7f", Math.sin(Math.toRadians(d)));
		strings("sincos.str", sines);
	}

	// ---- animations, as Animation reads them

	static final int LOOP = 0, ONE_SHOT = 1, HOLD = 2;

	// frames: {srcX, srcY, w, h, anchorX, anchorY}; sequences: {ticks, end, frame...}
	static byte[] anim(int layer, boolean stopped, int[][] frames, int[]... sequences) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header fields and every sequence byte are single bytes, so counts, ticks and frame
		// numbers must stay within 0..255. Frame fields are 16-bit.
		out.write(layer);
		out.write(stopped ? 1 : 0);
		out.write(frames.length);
		for (int[] f : frames)
			for (int v : f)
				le16(out, v);
		out.write(sequences.length);
		for (int[] s : sequences) {
			// This is the number of frame numbers, leaving out ticks and end: {1, HOLD, 0, 1, 2}
			// writes 3, 1, 2, 0, 1, 2.
			out.write(s.length - 2);
			for (int v : s)
				out.write(v);
		}
		return out.toByteArray();
	}

	// A light or flash of one frame w x h, anchored at its centre
	static byte[] light(int w, int h, int layer) {
		return anim(layer, true, new int[][] { { 0, 0, w, h, w / 2, h / 2 } }, new int[] { 1, LOOP, 0 });
	}

	static byte[] flipper(int anchorX) {
		// Rest (tip down), middle and raised, over the pivot 16 px above the sprite's y
		return anim(1, false, new int[][] { { 0, 0, 26, 14, anchorX, 19 }, { 0, 0, 26, 10, anchorX, 21 },
				{ 0, 0, 26, 16, anchorX, 29 } }, new int[] { 1, HOLD, 0, 1, 2 }, new int[] { 1, HOLD, 2, 1, 0 });
	}

	static void animations() throws IOException {
		byte[][] a = new byte[30][];
		// The ball is drawn 7 px above its sprite position
		a[0] = anim(1, false, new int[][] { { 9, 0, 9, 9, 4, 11 } }, new int[] { 1, LOOP, 0 });
		a[1] = flipper(14);
		a[2] = flipper(15);
		a[3] = anim(0, true, new int[][] { { 0, 0, 20, 20, 10, 10 } }, new int[] { 4, ONE_SHOT, 0 });
		a[4] = anim(1, false, new int[][] { { 0, 0, 25, 16, 12, 0 } }, new int[] { 1, LOOP, 0 });
		a[5] = a[6] = a[7] = light(8, 8, 0);
		a[8] = anim(0, true, new int[][] { { 0, 0, 22, 44, 11, 28 } }, new int[] { 4, ONE_SHOT, 0 });
		a[9] = light(8, 8, 0);
		int[][] pulls = new int[5][];
		for (int k = 0; k < 5; k++)
			pulls[k] = new int[] { 0, 0, 10, 20, 5, 58 - 3 * k };
		a[10] = anim(1, false, pulls, new int[] { 1, HOLD, 0, 1, 2, 3, 4 });
		a[11] = a[12] = a[13] = a[14] = light(10, 10, 0);
		a[15] = a[16] = a[17] = a[18] = light(8, 8, 1);
		a[19] = light(8, 10, 0);
		a[20] = a[21] = light(8, 8, 0);
		a[22] = light(10, 10, 0);
		a[23] = light(12, 12, 0);
		a[24] = anim(0, true, new int[][] { { 0, 0, 24, 14, 12, 13 } }, new int[] { 4, ONE_SHOT, 0 });
		a[25] = light(10, 10, 0);
		for (int i = 26; i < 30; i++)
			a[i] = anim(0, false, new int[][] { { 0, 0, 8, 8, 12, 4 }, { 0, 0, 16, 8, 12, 4 },
					{ 0, 0, 24, 8, 12, 4 } }, new int[] { 1, LOOP, 0 }, new int[] { 1, LOOP, 1 },
					new int[] { 1, LOOP, 2 });
		// 2-byte count, 4-byte offsets into this data, then the entries
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le16(out, a.length);
		// Offsets count from the start of this data, not of the file, which also holds
		// resource()'s 4-byte prefix. The first entry sits at 2 + 4 * 30 = 122.
		int offset = 2 + 4 * a.length;
		for (byte[] entry : a) {
			le32(out, offset);
			offset += entry.length;
		}
		for (byte[] entry : a)
			out.write(entry, 0, entry.length);
		resource("a.bin", out.toByteArray());
	}

	// ---- collision maps

	static final int W = 212, H = 440, AUTO = -1;
	// Surfaces the ball passes: their angle points the way a ball must come in to trigger them
	static final String SENSORS = "4 8 9 10 11 12 19 20 21 39 40 41 60 61 62";

	static class Map {
		/**
		 * Indexed row first, as type[y][x]. -1 marks free space.
		 */
		int[][] type = new int[H][W];
		int[][] angle = new int[H][W];

		Map() {
			for (int[] row : type)
				java.util.Arrays.fill(row, -1);
		}

		// Fills the cells whose centre lies in the shape; AUTO angles point into free space
		void put(Shape shape, int t, int a) {
			// Later shapes overwrite earlier ones, so the order of put calls decides which type a
			// shared cell keeps.
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++)
					if (shape.contains(x + 0.5, y + 0.5)) {
						type[y][x] = t;
						angle[y][x] = a;
					}
		}

		boolean sensor(int t) {
			// Padding with spaces makes 4 match only 4, not 40 or 41.
			return (" " + SENSORS + " ").contains(" " + t + " ");
		}

		// Outside of a cell: free cells, and for a wall also sensors; for a sensor other types
		boolean outside(int t, int x, int y) {
			// Cells off the map never count, so the map's border does not pull angles toward it.
			if (x < 0 || y < 0 || x >= W || y >= H)
				return false;
			int u = type[y][x];
			return u == -1 || (sensor(t) ? u != t : sensor(u));
		}

		byte[] encode() {
			ByteArrayOutputStream rows = new ByteArrayOutputStream();
			int[] offsets = new int[H];
			for (int y = 0; y < H; y++) {
				// Row offsets count from the start of the map: 2 leading bytes and then 2 * H
				// offsets, so row 0 starts at 882.
				offsets[y] = 2 + 2 * H + rows.size();
				int[] value = new int[W];
				for (int x = 0; x < W; x++) {
					int t = type[y][x];
					int a = angle[y][x];
					if (t >= 0 && a == AUTO) {
						double sx = 0, sy = 0;
						for (int dy = -4; dy <= 4; dy++)
							for (int dx = -4; dx <= 4; dx++)
								if (dx * dx + dy * dy <= 16 && outside(t, x + dx, y + dy)) {
									sx += dx;
									sy += dy;
								}
						// A cell with no outside cell in reach gets 270.
						a = sx == 0 && sy == 0 ? 270
								: ((int) Math.round(Math.toDegrees(Math.atan2(sy, sx))) + 360) % 360;
					}
					// The angle, 0..359, takes the low 10 bits and the type sits above it, so
					// types must stay under 64 to fit 16 bits. No occupied cell can give 1023,
					// since angles stop at 359. Type 5 at 90 degrees gives 5 * 1024 + 90 = 5210.
					value[x] = t < 0 ? 1023 : t << 10 | a;
				}
				for (int x = 0; x < W;) {
					// A run can't pass W = 212, so its length fits one byte. Values follow
					// big-endian, unlike the little-endian headers elsewhere.
					int run = 1;
					while (x + run < W && value[x + run] == value[x])
						run++;
					rows.write(run);
					rows.write(value[x] >> 8);
					rows.write(value[x]);
					x += run;
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(0);
			out.write(0);
			for (int o : offsets) {
				// Offsets are written as two big-endian bytes, and from 32768 up the run stops.
				if (o >= 32768)
					throw new IllegalStateException("map too large");
				out.write(o >> 8);
				out.write(o);
			}
			out.write(rows.toByteArray(), 0, rows.size());
			return out.toByteArray();
		}
	}

	static Shape rect(int x, int y, int w, int h) {
		return new Rectangle(x, y, w, h);
	}

	static Shape disc(double cx, double cy, double r) {
		return new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
	}

	static Shape ring(double cx, double cy, double inner, double outer, Shape part) {
		// This is an annulus cut down to part: ring(150, 58, 31, 36, rect(150, 0, 60, 58)) keeps
		// its upper right quarter.
		Area ring = new Area(disc(cx, cy, outer));
		ring.subtract(new Area(disc(cx, cy, inner)));
		ring.intersect(new Area(part));
		return ring;
	}

	static Shape line(double x1, double y1, double x2, double y2, float width) {
		// This is the outline of the line at the given width, so it can be filled like any area.
		return new BasicStroke(width).createStrokedShape(new Line2D.Double(x1, y1, x2, y2));
	}

	static Shape poly(int... xy) {
		Polygon p = new Polygon();
		for (int i = 0; i < xy.length; i += 2)
			p.addPoint(xy[i], xy[i + 1]);
		return p;
	}

	// Everything outside the playfield: x 5..204, its top corners rounded with a radius of 54
	static Shape outside() {
		Area free = new Area(rect(5, 58, 200, H - 58));
		free.add(new Area(rect(59, 4, 92, 54)));
		free.add(new Area(disc(59, 58, 54)));
		free.add(new Area(disc(150, 58, 54)));
		Area walls = new Area(rect(0, 0, W, H));
		walls.subtract(free);
		return walls;
	}

	static void maps() throws IOException {
		Map main = new Map();
		// The walls are put first, so each later shape overwrites the part of them it overlaps.
		main.put(outside(), 0, AUTO);
		// Launch lane, x 186..204: inner wall, its arc over the top, a one-way gate where it
		// meets the table (bounces only balls moving right), a floor sloping down to the right.
		main.put(rect(181, 58, 5, H - 58), 0, AUTO);
		main.put(ring(150, 58, 31, 36, rect(150, 0, 60, 58)), 0, AUTO);
		main.put(rect(146, 4, 4, 18), 0, 180);
		main.put(poly(186, 357, 205, 361, 205, H, 186, H), 0, AUTO);
		// Into the alternate map, under the ramp
		main.put(rect(186, 118, 19, 2), 9, 90);
		// Left orbit: inner wall, a floor turning the ball into the table, the combo's ends
		main.put(rect(22, 70, 5, 120), 0, AUTO);
		main.put(line(5, 196, 30, 222, 5), 0, AUTO);
		main.put(rect(5, 180, 17, 2), 40, 90);
		main.put(rect(5, 80, 17, 2), 41, 90);
		// Top targets, the left shot, bumpers, holes
		main.put(disc(85, 74, 4), 10, AUTO);
		main.put(disc(108, 77, 4), 11, AUTO);
		main.put(disc(130, 74, 4), 12, AUTO);
		main.put(disc(40, 100, 4), 62, AUTO);
		main.put(disc(77, 124, 9), 5, AUTO);
		main.put(disc(132, 124, 9), 6, AUTO);
		main.put(ring(107, 160, 7, 11, rect(90, 140, 35, 22)), 7, AUTO);
		main.put(disc(107, 160, 3), 39, AUTO);
		main.put(disc(172, 178, 3), 4, AUTO);
		// Ramp entrance
		main.put(rect(141, 86, 4, 16), 0, AUTO);
		main.put(rect(162, 86, 4, 16), 0, AUTO);
		main.put(rect(145, 86, 17, 2), 8, 90);
		// Slingshots, kicking on their inner faces (15, 17 left of x 96)
		main.put(poly(44, 280, 66, 322, 44, 314), 1, AUTO);
		// Drawn over the slingshot body, this 3 px band turns its edge into type 15.
		main.put(line(44, 280, 66, 322, 3), 15, AUTO);
		main.put(poly(143, 280, 121, 322, 143, 314), 1, AUTO);
		main.put(line(143, 280, 121, 322, 3), 15, AUTO);
		// Outlanes with their kickbacks, inlanes down to the flippers, the drain below
		main.put(rect(22, 262, 4, 76), 1, AUTO);
		main.put(rect(162, 262, 4, 76), 1, AUTO);
		main.put(line(24, 337, 57, 343, 5), 0, AUTO);
		main.put(line(164, 337, 131, 343, 5), 0, AUTO);
		main.put(poly(22, 334, 58, 341, 84, 405, 22, 405), 0, AUTO);
		main.put(poly(166, 334, 130, 341, 104, 405, 166, 405), 0, AUTO);
		main.put(disc(13, 322, 3), 19, AUTO);
		main.put(disc(173, 322, 3), 20, AUTO);
		main.put(disc(94, 366, 3), 21, AUTO);
		main.put(rect(5, 405, 176, H - 405), 14, AUTO);
		resource("b", main.encode());

		Map alt = new Map();
		alt.put(outside(), 0, AUTO);
		// The lane under the ramp, back to the main map at either end
		alt.put(rect(181, 60, 5, 82), 0, AUTO);
		// 90 points down and 270 up, so these two ends trigger for balls moving opposite ways.
		alt.put(rect(186, 70, 19, 2), 60, 90);
		alt.put(rect(186, 130, 19, 2), 60, 270);
		// The ramp: up from its entrance (back to the main map if the ball rolls back), over to
		// the left, made, then dropped onto the table
		alt.put(rect(141, 50, 4, 55), 0, AUTO);
		alt.put(rect(162, 50, 4, 55), 0, AUTO);
		alt.put(rect(145, 100, 17, 2), 60, 270);
		alt.put(ring(120, 50, 21, 25, rect(120, 0, 50, 50)), 0, AUTO);
		alt.put(ring(120, 50, 42, 46, rect(120, 0, 50, 50)), 0, AUTO);
		alt.put(rect(56, 4, 64, 5), 0, AUTO);
		alt.put(rect(60, 25, 60, 5), 0, AUTO);
		alt.put(rect(56, 4, 4, 26), 0, AUTO);
		alt.put(rect(90, 9, 2, 16), 61, 0);
		alt.put(rect(64, 9, 2, 16), 60, 0);
		resource("br", alt.encode());
	}

	// ---- music: two silent MIDI tracks of two seconds, 0 in game, 1 in the menus

	static void music() throws IOException {
		// The header gives format 0, one track and 96 ticks a quarter note. The track waits 0x83
		// 0x00 = 3 * 128 = 384 ticks, which is four quarters or 2 s at MIDI's default 120 bpm,
		// then ends with FF 2F 00.
		byte[] track = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// There are three offsets for two tracks of 27 bytes: 0, 27 and 54, the last being where
		// the second track ends.
		le16(out, 3);
		le32(out, 0);
		le32(out, track.length);
		le32(out, 2 * track.length);
		out.write(track, 0, track.length);
		out.write(track, 0, track.length);
		resource("m", out.toByteArray());
	}
}
