import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files in the formats MainMIDlet reads: blank flat-coloured art, sprite
 * tables, open-ground maps and empty MIDI tracks. Run: java tools/DataGen.java src/main/resources
 */
public class DataGen
{
    static File outDir;

    // Sprite slots of GameScreen.spriteSlots: type, image index, width, height (monsterDefs).
    static final int[][] slots = {
        {0, 0, 22, 43}, {1, 1, 20, 42}, {2, 2, 20, 41}, {5, 3, 17, 43}, {10, 6, 18, 42}, {12, 8, 18, 37},
        {17, 11, 14, 24}, {19, 4, 16, 33}, {20, 12, 25, 43}, {21, 13, 18, 39}, {22, 14, 22, 43}, {23, 13, 24, 42},
        {24, 15, 22, 42}, {25, 13, 20, 41}, {26, 16, 22, 43}, {27, 17, 20, 41}, {29, 19, 40, 16}, {30, 20, 22, 26},
        {31, 21, 16, 42}, {32, 21, 16, 42}, {33, 21, 16, 42}, {34, 21, 16, 42}, {35, 21, 23, 40}, {36, 22, 23, 36},
        {38, 24, 16, 19}, {40, 26, 16, 28}, {42, 26, 15, 16}, {43, 27, 50, 78}, {50, 37, 32, 36}};

    // Map value file sizes in tiles, and the top-left tile of the wall block kept clear of every
    // tile the tables name (start, exit, arrival, event, waypoint and actor tiles) and of the
    // straight runs between an event and its waypoints.
    static final int[][] maps = {
        {11, 15, 5, 11}, {44, 38, 2, 2}, {14, 13, 2, 2}, {11, 13, 2, 2}, {14, 13, 2, 2}, {35, 39, 2, 2},
        {14, 16, 2, 2}, {18, 13, 2, 2}, {32, 32, 2, 2}, {39, 38, 2, 2}, {50, 49, 2, 2}, {15, 13, 5, 2},
        {16, 19, 5, 2}, {17, 16, 4, 2}, {29, 30, 2, 2}, {11, 14, 5, 9}, {66, 31, 2, 2}, {55, 31, 2, 2},
        {33, 26, 5, 2}, {54, 33, 5, 2}, {51, 26, 4, 2}, {41, 43, 4, 2}, {41, 35, 6, 6}};

    public static void main(String[] args) throws IOException
    {
        outDir = new File(args.length > 0 ? args[0] : "src/main/resources");
        outDir.mkdirs();
        write("1.png", pngFile(176, 208, 0xF0F0F0));
        write("2-1.png", pngFile(176, 208, 0xD0E0F0));
        write("3.png", pngFile(176, 208, 0xF0E0C0));

        int[][] menu = new int[23][];
        for (int i = 0; i < 9; i++)
            menu[i] = new int[]{16, 16, 0x305080 + i * 0x080808};
        menu[9] = new int[]{100, 60, 0xC03020};
        for (int i = 10; i < 14; i++)
            menu[i] = new int[]{30, 60, 0x2060C0};
        menu[14] = new int[]{80, 12, 0xFFFFFF};
        menu[15] = new int[]{77, 76, 0xE0C040};
        menu[16] = new int[]{104, 133, 0x806040};
        menu[17] = new int[]{60, 16, 0xFFE080};
        menu[18] = new int[]{1, 1, 0};
        menu[19] = new int[]{16, 16, 0x4A2C0A};
        menu[20] = new int[]{16, 16, 0xC8B090};
        menu[21] = new int[]{60, 20, 0xA0A0A0};
        menu[22] = new int[]{28, 8, 0xFFFF00};
        write("menuImg", container(new byte[][]{images(menu)}));

        int[][] game = new int[38][];
        for (int i = 0; i < 38; i++)
            game[i] = new int[]{1, 1, 0};
        for (int s = 0; s < slots.length; s++)
        {
            int[] img = game[slots[s][1]];
            img[0] = Math.max(img[0], slots[s][0] == 50 ? 64 : slots[s][2]);
            img[1] = Math.max(img[1], slots[s][3]);
            img[2] = color(slots[s][0]);
        }
        game[30] = new int[]{38, 35, 0xFFFF80};
        write("gameImg", container(new byte[][]{images(game)}));

        byte[][] data = new byte[slots.length * 4][];
        for (int s = 0; s < slots.length; s++)
            sprite(data, s, slots[s][0], slots[s][2], slots[s][3]);
        write("data", container(data));

        for (int n = 1; n <= 6; n++)
        {
            int[][] tiles = {{16, 16, 0x58A040 + n * 0x060000}, {16, 16, 0x707070}, {16, 16, 0x1E5020}};
            write("map_" + n, container(new byte[][]{images(tiles)}));
        }
        for (int n = 1; n <= maps.length; n++)
            write("mapValue_" + n, mapValue(maps[n - 1]));

        int[] tracks = {0, 1, 12, 13, 14, 15, 16, 17};
        for (int i = 0; i < tracks.length; i++)
            write(tracks[i] + ".mid", new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0});
    }

    static int color(int type)
    {
        if (type == 0) return 0x2050E0;                         // hero
        if (type < 10) return 0xD02020;                         // enemies
        if (type == 38) return 0xA040C0;                        // switch
        if (type == 40 || type == 42) return 0xF09020;          // chests
        if (type == 43) return 0x20C0C0;                        // shrine
        if (type == 50) return 0xE0E0E0;                        // portraits
        return 0x30B030;                                        // people
    }

    /**
     * Four chunks per slot: modules, hit boxes (types 0, 1, 2 and 5), frames and sequences. Every
     * frame is one module with its foot point at the bottom centre.
     */
    static void sprite(byte[][] data, int s, int type, int w, int h)
    {
        short[][] modules = {{0, 0, (short)w, (short)h}};
        short[][] frames;
        short[][] seqs;
        short[][] boxes = {{}};
        if (type == 0 || type == 1 || type == 2 || type == 5)
        {
            // Frames 0-3 stand facing up, down, left, right; 4-7 strike the same ways. Only
            // strikes reach for the hero; enemies reach in every frame so they attack when close.
            short[][] front = {{-6, -24, 6, -4}, {-6, 4, 6, 24}, {-24, -5, -4, 3}, {4, -5, 24, 3}};
            short[] none = {100, 100, -100, -100};
            frames = new short[8][];
            boxes = new short[1][64];
            for (int f = 0; f < 8; f++)
            {
                frames[f] = part(0, w, h, 0);
                short[] box = f < 4 && type == 0 ? none : front[f % 4];
                System.arraycopy(box, 0, boxes[0], f * 8 + 4, 4);
            }
            seqs = new short[type == 0 ? 42 : 20][];
            for (int d = 0; d < 4; d++)
            {
                seqs[d] = run(d, 1);
                seqs[4 + d] = run(d, 2);
                seqs[8 + d] = run(d, 4);
                seqs[12 + d] = run(d, 11);
                seqs[16 + d] = new short[]{(short)d, (short)(4 + d), (short)d};
            }
            if (type == 0)
            {
                seqs[20] = run(1, 10);
                System.arraycopy(seqs, 0, seqs, 21, 21);
            }
        }
        else if (type == 50)
        {
            modules = new short[][]{{0, 0, 32, 36, 32, 0, 32, 36}};
            frames = new short[][]{part(0, w, h, 0), part(1, w, h, 0)};
            seqs = new short[][]{{0}};
        }
        else
        {
            frames = new short[][]{part(0, w, h, 0)};
            int count = type == 38 ? 1 : type == 22 ? 7 : type == 40 || type == 42 ? 6 : 4;
            seqs = new short[count][];
            for (int i = 0; i < count; i++)
                seqs[i] = run(0, 1);
            if (count == 6)
                seqs[1] = run(0, 3);                                // the opening, then four bonuses
        }
        data[s * 4] = table(modules);
        data[s * 4 + 1] = table(boxes);
        data[s * 4 + 2] = table(frames);
        data[s * 4 + 3] = table(seqs);
    }

    static short[] part(int module, int w, int h, int transform)
    {
        return new short[]{(short)module, (short)transform, (short)(-w / 2), (short)-h};
    }

    static short[] run(int frame, int count)
    {
        short[] r = new short[count];
        for (int i = 0; i < count; i++)
            r[i] = (short)frame;
        return r;
    }

    /**
     * Open ground with one wall block: a walkable cover row (3) over two rows of wall (5).
     */
    static byte[] mapValue(int[] m)
    {
        short[][] ground = new short[m[1]][m[0]];
        short[][] cover = new short[m[1]][m[0]];
        short[][] walls = new short[m[1]][m[0]];
        for (int y = 0; y < m[1]; y++)
            for (int x = 0; x < m[0]; x++)
                ground[y][x] = 1;
        for (int x = m[2]; x < m[2] + 2; x++)
        {
            cover[m[3]][x] = 3;
            walls[m[3]][x] = 3;
            for (int y = m[3] + 1; y < m[3] + 3; y++)
            {
                ground[y][x] = 2;
                walls[y][x] = 5;
            }
        }
        return container(new byte[][]{table(ground), table(cover), table(walls)});
    }

    /**
     * The number table read by MainMIDlet.decodeShorts: a header with the row count in the high
     * 16 bits, then the values; rows of different lengths set bit 15 and list their lengths first.
     */
    static byte[] table(short[][] rows)
    {
        boolean same = true;
        int total = 0;
        for (int i = 0; i < rows.length; i++)
        {
            same &= rows[i].length == rows[0].length;
            total += rows[i].length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int header = rows.length << 16 | (same ? rows[0].length : 0x8000 | total);
        for (int shift = 24; shift >= 0; shift -= 8)
            out.write(header >> shift);
        if (!same)
            for (int i = 0; i < rows.length; i++)
                value(out, rows[i].length);
        for (int i = 0; i < rows.length; i++)
            for (int j = 0; j < rows[i].length; j++)
                value(out, rows[i][j]);
        return out.toByteArray();
    }

    static void value(ByteArrayOutputStream out, int v)
    {
        if (v > -128 && v < 128)
        {
            out.write(v);
            return;
        }
        // -128 then a run code of type 1 and length 1, then the 16-bit value.
        out.write(-128);
        out.write(0x10);
        out.write(1);
        out.write(v >> 8);
        out.write(v);
    }

    /**
     * The resource container read by MainMIDlet.readChunk: a 3-byte count of offsets and the
     * offsets themselves, least significant byte first, counted from the end of that table.
     */
    static byte[] container(byte[][] chunks)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        three(out, chunks.length + 1);
        for (int i = 0; i <= chunks.length; i++)
        {
            three(out, offset);
            if (i < chunks.length)
                offset += chunks[i].length;
        }
        for (int i = 0; i < chunks.length; i++)
            out.write(chunks[i], 0, chunks[i].length);
        return out.toByteArray();
    }

    static void three(ByteArrayOutputStream out, int v)
    {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
    }

    /**
     * The image list read by MainMIDlet.loadImages: a count, then per image its PNG chunks without
     * signature and IEND, each as a 2-byte length, a tag index (1 IHDR, 4 IDAT), body and CRC.
     */
    static byte[] images(int[][] specs)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(specs.length);
        for (int i = 0; i < specs.length; i++)
        {
            byte[][] chunks = pngChunks(specs[i][0], specs[i][1], specs[i][2]);
            out.write(2);
            for (int c = 0; c < 2; c++)
            {
                out.write(chunks[c].length >> 8);
                out.write(chunks[c].length);
                out.write(c == 0 ? 1 : 4);
                out.write(chunks[c], 0, chunks[c].length);
                int crc = crc(c == 0 ? "IHDR" : "IDAT", chunks[c]);
                for (int shift = 24; shift >= 0; shift -= 8)
                    out.write(crc >> shift);
            }
        }
        return out.toByteArray();
    }

    static byte[] pngFile(int w, int h, int rgb)
    {
        byte[][] chunks = pngChunks(w, h, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte)0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'}, 0, 8);
        String[] tags = {"IHDR", "IDAT", "IEND"};
        for (int c = 0; c < 3; c++)
        {
            byte[] body = c < 2 ? chunks[c] : new byte[0];
            for (int shift = 24; shift >= 0; shift -= 8)
                out.write(body.length >> shift);
            out.write(tags[c].getBytes(), 0, 4);
            out.write(body, 0, body.length);
            int crc = crc(tags[c], body);
            for (int shift = 24; shift >= 0; shift -= 8)
                out.write(crc >> shift);
        }
        return out.toByteArray();
    }

    /**
     * IHDR and IDAT bodies of a w by h RGB image in one colour.
     */
    static byte[][] pngChunks(int w, int h, int rgb)
    {
        byte[] ihdr = {(byte)(w >> 24), (byte)(w >> 16), (byte)(w >> 8), (byte)w,
            (byte)(h >> 24), (byte)(h >> 16), (byte)(h >> 8), (byte)h, 8, 2, 0, 0, 0};
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
            {
                int p = y * (1 + w * 3) + 1 + x * 3;
                raw[p] = (byte)(rgb >> 16);
                raw[p + 1] = (byte)(rgb >> 8);
                raw[p + 2] = (byte)rgb;
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int len = deflater.deflate(buf);
        byte[] idat = new byte[len];
        System.arraycopy(buf, 0, idat, 0, len);
        return new byte[][]{ihdr, idat};
    }

    static int crc(String tag, byte[] body)
    {
        CRC32 crc = new CRC32();
        crc.update(tag.getBytes());
        crc.update(body);
        return (int)crc.getValue();
    }

    static void write(String name, byte[] bytes) throws IOException
    {
        FileOutputStream out = new FileOutputStream(new File(outDir, name));
        out.write(bytes);
        out.close();
    }
}
