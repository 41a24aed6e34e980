/*
 * Draws a one-week timeline image where each period becomes vertical lines at its repetition
 * times, or a filled block when those lines would fall closer than one pixel. Start and end
 * positions come from the period's numeric fields as minutes into the week, and are converted to
 * seconds and then to x coordinates in proportion to the week length.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Generate a 24/7 chart with the entries for the given schedule periods.
 */
public final class ScheduleChartRenderer
{
    /**
     * @param width the pixel count horizontally.
     * @param height the pixel count vertically.
     * @param completeValidPeriods the list of periods to draw.
     * @param green whether to draw in green instead of light grey.
     * @return the chart image, histogram style.
     */
    public static BufferedImage drawSchedule(
            final int width,
            final int height,
            final List<? extends NumericFieldAccessors> completeValidPeriods,
            final boolean green)
    {
        // The image is width by height. Periods are drawn over a white background in the chosen
        // colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics gr = image.getGraphics();
        gr.setColor(Color.WHITE);
        gr.fillRect(0, 0, width, height);
        gr.setColor(green? new Color(0,180,0):new Color(230,230,230));
        // One week is 604800 seconds. Every x coordinate is seconds × width / 604800.
        final int WEEK_SECONDS = 60 * 60 * 24 * 7;
        for (NumericFieldAccessors p : completeValidPeriods)
        {
            int intervalSeconds = 0;
            Integer iv = p.getFifthIntValue();    // repetition interval
            // A null interval counts as 0, which draws only a single line at the period's start.
            if (iv != null)
            {
                intervalSeconds = iv;
            }

            int dayStart = p.getFirstIntValue();
            int minuteStart = p.getSecondIntValue();
            int weekStart = p.getSecondLongValue().intValue();
            // Minutes into the week: for example, week value 2, day value 3 and minute value 15
            // give 1440 + 180 + 15 = 1635.
            int currStart = (weekStart - 1) * 24 * 60 + dayStart * 60 + minuteStart;
            int dayEnd = p.getThirdIntValue();
            int minuteEnd = p.getFourthIntValue();
            int weekEnd = p.getThirdLongValue().intValue();
            int currEnd = (weekEnd - 1) * 24 * 60 + dayEnd * 60 + minuteEnd;

            // The multiplication is done in long because seconds × width can exceed the int range.
            // For example, 604800 × 4000 is about 2.4 billion.
            long start = currStart;
            start *= 60;
            long end = currEnd;
            end *= 60;

            // Check if drawing vertical lines or a single, thicker line
            // to avoid gaps at low resolution
            if (intervalSeconds != 0 && (intervalSeconds * width / WEEK_SECONDS) < 1)
            {
                // An end before the start means the period wraps past the week's end. It is drawn
                // as one block from 0 to the end and another from the start to the right edge.
                if (currEnd >= currStart)
                    gr.fillRect((int)(start * width / WEEK_SECONDS), 0,
                                (int)(end * width / WEEK_SECONDS - start * width / WEEK_SECONDS), height);
                else
                {
                    gr.fillRect(0, 0,
                                (int)(end * width / WEEK_SECONDS), height);
                    gr.fillRect((int)(start * width / WEEK_SECONDS), 0,
                                width - (int)(start * width / WEEK_SECONDS), height);
                }
            }
            else
            {
                if (currEnd >= currStart)
                {
                    do
                    {
                        // With width 700, a start of 98100 seconds maps to x = 68670000 / 604800,
                        // which truncates to 113.
                        int x = (int) (start * width / WEEK_SECONDS);
                        gr.drawLine(x, 1, x, height);
                        start += intervalSeconds;
                    }
                    while (start < end && intervalSeconds > 0);
                }
                else
                {
                    while (start < WEEK_SECONDS && intervalSeconds > 0)
                    {
                        int x = (int) (start * width / WEEK_SECONDS);
                        gr.drawLine(x, 1, x, height);
                        start += intervalSeconds;
                    }
                    // After the lines up to the week's end, the next repetition is shifted back
                    // into the week so the lines continue from the left edge up to the end.
                    if (start >= WEEK_SECONDS)
                        start -= WEEK_SECONDS;
                    // A do-while draws at least one line, so an interval of 0 still marks the
                    // start once.
                    do
                    {
                        int x = (int) (start * width / WEEK_SECONDS);
                        gr.drawLine(x, 1, x, height);
                        start += intervalSeconds;
                    }
                    while (start < end && intervalSeconds > 0);
                }
            }
        }

        return image;
    }

}
