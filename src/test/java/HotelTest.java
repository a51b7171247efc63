/*
 * Runs Hotel's console program on scripted answers and checks what it prints. Each test lists
 * answer lines; run feeds them through a Terminal in place of System.in, captures System.out, and
 * restores both streams. The tests then look for expected rows and messages, either in order or by
 * count. Expected single-booking rows come from Hotel.Guest.toDataString, and group rows come from
 * groupRow. Every script ends with "7" so that main returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Drives Hotel.main as a user at a terminal does: every prompt opens its own Scanner, so the
 * input hands out one line per read.
 */
public class HotelTest {

    /*
     * Stands in for a terminal: each read returns at most one line
     */
    private static class Terminal extends InputStream {
        /**
         * The whole script, with every line, including the last, ended by a newline.
         */
        private final byte[] bytes;
        /**
         * Index of the next byte to hand out; at bytes.length every read returns -1.
         */
        private int pos;

        Terminal(List<String> lines) {
            bytes = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public int read() {
            return pos < bytes.length ? bytes[pos++] : -1;
        }

        /**
         * Copies up to len bytes but stops just after a newline, so a Scanner filling its buffer
         * gets only the current answer and leaves the rest for the next prompt's Scanner. For
         * lines ["1", "Standard"], the first call returns 2 bytes ("1\n") and the next returns 9
         * ("Standard\n").
         */
        @Override
        public int read(byte[] b, int off, int len) {
            if (pos >= bytes.length) {
                return -1;
            }
            int n = 0;
            while (n < len && pos < bytes.length) {
                b[off + n++] = bytes[pos++];
                // Tests the byte just copied, so the newline itself is included in this read.
                if (bytes[pos - 1] == '\n') {
                    break;
                }
            }
            return n;
        }
    }

    /*
     * Runs the program with the given lines, each a String or a String[], and returns what it printed
     */
    private static String run(Object... input) {
        List<String> lines = new ArrayList<>();
        for (Object item : input) {
            // A String[] from book is spread into separate lines; anything else must be a String.
            lines.addAll(item instanceof String[] ? Arrays.asList((String[]) item) : List.of((String) item));
        }
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new Terminal(lines));
        // Autoflush pushes each println into the buffer, so output printed before an exception is
        // still kept.
        System.setOut(new PrintStream(printed, true));
        try {
            Hotel.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString();
    }

    /*
     * Menu 1 for one guest, answering No to another room
     */
    private static String[] book(String roomClass, String bedOrRoom, String first, String last, String nights) {
        // The final "N" declines another room, so the next line is read by the main menu.
        return new String[]{"1", roomClass, bedOrRoom, first, last, nights, "N"};
    }

    private static String row(String first, String last, int nights, int room, String roomClass, String bed) {
        return new Hotel.Guest(first, last, nights, room, roomClass, bed).toDataString();
    }

    private static String groupRow(String first, String last, int nights, int room, String roomClass, String bed) {
        // Group results are matched against this layout, with column widths 16, 16, 25, 14, 10 and
        // 8, rather than against toDataString.
        return String.format("%-16s| %-16s| %-25d| %-14d| %-10s| %-8s", first, last, nights, room, roomClass, bed);
    }

    /*
     * Asserts that each part appears in the text after the one before it
     */
    private static void assertInOrder(String text, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            assertTrue("missing, or out of order: " + part + "\nin:\n" + text, at >= 0);
            // The search resumes after the end of the match, so a part listed twice must occur
            // twice.
            from = at + part.length();
        }
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so the piece count minus one is the number
        // of matches: "aXbX" splits into ["a", "b", ""], which gives 2. Quoting makes characters
        // such as "*" and "." literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void reservesSingleRoomByBedTypeThenAnotherByNumber() {
        // After "Y" the next answer is the room class directly, with no menu choice; Deluxe room
        // 300 is expected to come with a Queen-size bed.
        String out = run("1", "Standard", "Double", "John", "Smith", "3", "Y", "Deluxe", "300", "Jane", "Doe", "2", "N", "7");

        assertInOrder(out, "Room reserved successfully.", row("John", "Smith", 3, 1, "Standard", "Double"),
                "Do you wish to reserve another room?",
                "Room reserved successfully.", row("Jane", "Doe", 2, 300, "Deluxe", "Queen-size"));
    }

    @Test
    public void reservesGroupOfRoomsWithConsecutiveNumbers() {
        // The class is asked once, then a bed type, names and stay for each room; Superior rooms
        // are expected to be numbered from 501.
        String out = run("2", "2", "Superior", "King-size", "Ann", "Lee", "2", "Queen-size", "Bob", "Brown", "4", "7");

        assertInOrder(out, "Enter the 1st guest's first name", "Enter the 1st guest's last name",
                "Enter the 2nd guest's first name", "Enter the 2nd guest's last name",
                groupRow("Ann", "Lee", 2, 501, "Superior", "King-size"), groupRow("Bob", "Brown", 4, 502, "Superior", "Queen-size"));
    }

    @Test
    public void searchesByLastName() {
        String out = run(book("Standard", "Twin", "John", "Smith", "1"), book("Deluxe", "Queen-size", "Tom", "Brown", "3"),
                book("Standard", "Double", "Mary", "Smith", "2"), "3", "Jones", "3", "Brown", "3", "Smith", "7");
        // Cutting at the last booking prompt keeps the rows printed while booking from satisfying
        // the search checks.
        String searches = out.substring(out.lastIndexOf("Do you wish to reserve another room?"));

        assertInOrder(searches, "No reservation found for guest with last name: Jones",
                "Reservation found.", row("Tom", "Brown", 3, 251, "Deluxe", "Queen-size"),
                "Multiple reservations found with the same last name:",
                row("John", "Smith", 1, 1, "Standard", "Twin"), row("Mary", "Smith", 2, 2, "Standard", "Double"));
    }

    @Test
    public void displaysTotalIncomePerClass() {
        String out = run(book("Standard", "Twin", "A", "One", "3"), book("Superior", "King-size", "B", "Two", "4"),
                book("Standard", "Double", "C", "Three", "2"), "4", "7");
        String table = out.substring(out.indexOf("Total income generated"));
        // The check is limited to the income table, which ends where the next main menu starts.
        table = table.substring(0, table.indexOf("*** Main Menu ***"));

        assertTrue(table, table.contains(String.format("%-15s | %-25d | %-25d |", "Standard", 2, 5000)));
        assertTrue(table, table.contains(String.format("%-15s | %-25d | %-25d |", "Superior", 1, 7200)));
        // With no Deluxe booking, the Deluxe class must not appear in the table at all.
        assertFalse(table, table.contains("Deluxe"));
    }

    @Test
    public void displaysGuestsSortedByLastName() {
        String out = run(book("Standard", "Twin", "Ann", "Smith", "1"), book("Deluxe", "Queen-size", "Tom", "Brown", "2"),
                book("Standard", "Twin", "Bob", "Smith", "3"), book("Superior", "King-size", "Eve", "Adams", "4"), "5", "7");
        String table = out.substring(out.indexOf("*** Display guests' data ***"));

        // Expected order is by last name; the two Smiths must come Ann before Bob.
        assertInOrder(table, row("Eve", "Adams", 4, 501, "Superior", "King-size"), row("Tom", "Brown", 2, 251, "Deluxe", "Queen-size"),
                row("Ann", "Smith", 1, 1, "Standard", "Twin"), row("Bob", "Smith", 3, 2, "Standard", "Twin"));
    }

    @Test
    public void displaysRoomsReservedAndAvailablePerClass() {
        String out = run(book("Superior", "King-size", "A", "One", "1"), book("Superior", "520", "B", "Two", "1"),
                book("Standard", "Twin", "C", "Three", "1"), "6", "Superior", "7");

        // One booking by bed type and one by room number count alike: 2 reserved, 28 free, 30 in
        // total.
        assertTrue(out, out.contains(String.format("%-15s | %-15d | %-15d | %-15d |", "Superior", 2, 28, 30)));
    }

    @Test
    public void menuRefusesBadChoicesAndExitsOnSeven() {
        String out = run("abc", "9", "7");

        assertInOrder(out, "Invalid input. Please enter a number.",
                "Invalid choice. Please enter a number between 1 and 7.", "*** Main Menu ***", "Goodbye!");
        // Exactly two menu headers, the last after both error messages.
        assertEquals(2, count(out, "*** Main Menu ***"));
    }

    @Test
    public void asksAgainForLengthOfStayOrNumberOfRoomsOutOfRangeOrNotANumber() {
        // Length-of-stay answers 0, 31, 0 and -2 give the four range messages; the three "x"
        // answers, one of them for the room count, give the number messages. 30 is accepted, and a
        // one-room group ends without an "N".
        String out = run("1", "Standard", "Twin", "John", "Smith", "0", "31", "x", "30", "N",
                "2", "x", "1", "Deluxe", "Queen-size", "Ann", "Lee", "0", "x", "-2", "2", "7");

        assertEquals(4, count(out, "Invalid length of stay. Please choose between 1 and 30 nights."));
        assertEquals(3, count(out, "Invalid input. Please enter a valid number."));
        assertInOrder(out, row("John", "Smith", 30, 1, "Standard", "Twin"), groupRow("Ann", "Lee", 2, 251, "Deluxe", "Queen-size"));
    }

    @Test
    public void refusesClassWithNoFreeRoomAndBooksNoRoomBeyondIt() {
        List<String> lines = new ArrayList<>();
        // Twenty-nine Superior bookings take rooms 501 to 529.
        for (int i = 0; i < 29; i++) {
            lines.addAll(Arrays.asList(book("Superior", "King-size", "G" + i, "Full", "1")));
        }
        // The group's first room gets 530; its second is refused after its bed type, so no names
        // are scripted and the next "1" reaches the menu.
        lines.addAll(List.of("2", "2", "Superior", "King-size", "Ann", "Lee", "1", "Queen-size"));
        String out = run(lines.toArray(new String[0]), "1", "Superior", "Standard", "Twin", "Bob", "Brown", "1", "N", "7");

        assertEquals(2, count(out, "No available rooms for the selected class."));
        // No printed row may show -1 in a column.
        assertFalse(out, out.contains("| -1"));
        assertInOrder(out, groupRow("Ann", "Lee", 1, 530, "Superior", "King-size"), row("Bob", "Brown", 1, 1, "Standard", "Twin"));
    }

    @Test
    public void refusesTakenRoomAndRoomOfAnotherClass() {
        // Room 10 is taken and 251 is not Standard, so both are refused before 11 is accepted.
        String out = run(book("Standard", "10", "John", "Smith", "1"), "1", "Standard", "10", "251", "11", "Jane", "Doe", "1", "N", "7");

        assertEquals(2, count(out, "Invalid room number or room not available. Please try again."));
        assertInOrder(out, row("John", "Smith", 1, 10, "Standard", "Twin"), row("Jane", "Doe", 1, 11, "Standard", "Twin"));
    }

    @Test
    public void asksAgainForUnknownClassOrBedType() {
        // Class names are matched with case, so "standard" is refused like "Suite"; King-size is
        // refused for Standard and Twin for Deluxe.
        String out = run("1", "Suite", "standard", "Standard", "King-size", "Double", "John", "Smith", "1", "N",
                "2", "1", "Deluxe", "Twin", "Queen-size", "Ann", "Lee", "1", "7");

        assertEquals(2, count(out, "Invalid room class. Please try again."));
        assertEquals(2, count(out, "Invalid bed type. Please try again."));
        assertInOrder(out, row("John", "Smith", 1, 1, "Standard", "Double"),
                "Enter the choice of bed type: ", groupRow("Ann", "Lee", 1, 251, "Deluxe", "Queen-size"));
    }
}
