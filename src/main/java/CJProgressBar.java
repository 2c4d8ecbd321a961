/**
 * A text progress line on the console.
 */
public class CJProgressBar {

    private		String					title = "";
    private		int						max = 0;

    /**
     * Starts the line with its title.
     */
    public CJProgressBar(String title, int max) {
        this.title = title;
        this.max = max;
        System.out.print(title);
    }

    /**
     * Shows how far value is through max.
     */
    public void update(int value) {
        System.out.print("\r" + title + " " + value + " of " + max);
    }

    /**
     * Ends the line.
     */
    public void close() {
        System.out.println();
    }
}
