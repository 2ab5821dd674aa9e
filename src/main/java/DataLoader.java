import java.io.InputStream;

/**
 * Reads a data table shipped as the plain text resource /res/ID: one row per line, the numbers of
 * a row separated by spaces or commas.
 */
final class DataLoader {

    static int[][] load(int id) {
        int[][] rows = new int[0][];
        try {
            // A missing resource leaves in null; the read then throws, and the rows finished so
            // far are returned (none).
            InputStream in = DataLoader.class.getResourceAsStream("/res/" + id);
            int[] row = new int[16];
            int count = 0;
            int value = 0;
            boolean inNumber = false;
            boolean negative = false;
            int c;
            do {
                c = in.read();
                if (c >= '0' && c <= '9') {
                    value = value * 10 + (c - '0');
                    inNumber = true;
                } else if (c == '-') {
                    // A minus negates the number being read, before or after its digits: "5-"
                    // reads as -5.
                    negative = true;
                } else {
                    if (inNumber) {
                        if (count == row.length) {
                            // The row buffer doubles from 16 as needed, so a row may hold any
                            // number of values.
                            int[] wider = new int[count * 2];
                            System.arraycopy(row, 0, wider, 0, count);
                            row = wider;
                        }
                        row[count++] = negative ? -value : value;
                    }
                    value = 0;
                    inNumber = false;
                    negative = false;
                    // a line end (or the end of the data) closes a non-empty row
                    if ((c == '\n' || c == -1) && count > 0) {
                        int[][] more = new int[rows.length + 1][];
                        System.arraycopy(rows, 0, more, 0, rows.length);
                        more[rows.length] = new int[count];
                        System.arraycopy(row, 0, more[rows.length], 0, count);
                        rows = more;
                        count = 0;
                    }
                }
            } while (c != -1);
            in.close();
        } catch (Exception ex) {
            // An error keeps the rows already completed; the row in progress is lost.
            System.out.println("DataLoader: table " + id + " " + ex);
        }
        return rows;
    }
}
