package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Matrix class that supports the most basic operations.
 */
public class Matrix {

    /**
     * Row-major storage: data[r][c]; every row holds exactly cols entries once a constructor has
     * returned.
     */
    public double[][] data; // the matrix elements



    public Matrix(final int rows,// the number of rows.
                  final int cols // the number of columns.
                 )
    {
        // No size check here; a negative rows or cols makes the array allocation throw
        // NegativeArraySizeException.
        this.rows = rows;
        this.cols = cols;
        data = new double[rows][cols]; // create the matrix elements
    }

    /**
     * Create the matrix using an existing matrix.
     *
     * @param <b>matrix</b> the array to construct the matrix from.
     */
    public Matrix(final double[][] matrix)
    {

        // An empty outer array fails on matrix[0] with ArrayIndexOutOfBoundsException, so at least
        // one row is required.
        rows = matrix.length;
        cols = matrix[0].length;

        // check for the integrity of the input array
        for (int i = 0; i < rows; i++)
            if (matrix[i].length != cols) {
                throw new IllegalArgumentException("All rows must have the same length.");
            }

       // The caller's array is kept, not copied, so later writes to it show up in this matrix and
       // the other way round.
       data = matrix;
    }



    /**
     * Create the matrix using an existing matrix of floats.
     *
     * @param <b>matrix</b> the array to construct the matrix from.
     */
    public Matrix(final float[][] matrix)
    {

        // Unlike the double[][] constructor, this one copies each element into a fresh double
        // array, so the float input stays independent.
        this.rows = matrix.length;
        this.cols = matrix[0].length;

        // Allocated before the row check, so a ragged input throws only after the earlier rows
        // have been copied.
        data = new double[rows][cols]; // create the matrix elements

        // check for the integrity of the input array
        for (int i = 0; i < rows; i++)
            if (matrix[i].length != cols) {
                throw new IllegalArgumentException("All rows must have the same length.");
            }
            else
                for (int jj = 0; jj < cols; jj++)
                    data[i][jj] = matrix[i][jj]; // copy the elements of the input array
    }

    // internal members
    private int rows;
    /**
     * Set only by the constructors; multiply and copy build new matrices, so these never change
     * after construction.
     */
    private int cols;                   // the number of rows and columns

    /**
     * 3x3 identity matrix.
     */
public static final double[][] identity =	{
	    {1.0,0.0,0.0},
	    {0.0, 1.0,0.0},
	    {0.0,0.0,1.0  }
	};


    /**
     * Creates an identity matrix of a given size.
     *
     * @param <b>n</b> the number of rows/columns that shall be in the matrix.
     * @return the identity matrix.
     */
    public static Matrix identity(int n)
    {
        // For n = 3 the shared table is copied; any other n builds an n x n matrix, so n = 0 gives
        // an empty matrix.
        if (n == 3) {
            return new Matrix(deepCopy(identity));
        } else {
            Matrix I = new Matrix(n, n);

            for (int i = 0; i < n; i++)
                for (int ii = 0; ii < n; ii++)
                  if (i == ii)
                    I.set(i, ii, 1.0);
                  else
                    I.set(i, ii, 0.0);

            return I;
        }
    }

    /**
     * Compares two matrices for equality.
     *
     * @param <b>mat1</b> first matrix.
     * @param <b>mat2</b> second matrix.
     * @return false if the sizes or any elements differ.
     */
    public static boolean matricesEqual(final double[][] mat1, final double[][] mat2)
    {
       // Compares exact double values, so 0.1 + 0.2 and 0.3 count as different, NaN never equals
       // itself, and 0.0 equals -0.0.
       if (mat1.length != mat2.length)
           return false;

        for (int i = 0; i < mat1.length; i++)
        {
            if (mat1[i].length != mat2[i].length)
                return false;

            for (int ii = 0; ii < mat1[i].length; ii++)
                if (mat1[i][ii] != mat2[i][ii])
                    return false;
        }

        return true; // equal

    }

    /**
     * Returns a deep copy of a double-array.
     *
     * @param <b>mat</b> Double matrix.
     * @return Copy.
     */
    public static double[][] deepCopy(final double[][] mat) {
        // Clones each row, so changes to the copy never reach the source rows; a null row throws
        // NullPointerException.
        return Arrays.stream(mat).map(double[]::clone).toArray(double[][]::new);
    }

    @Override
    public Object clone()
    {
        // Returns a Matrix built by copy(), not by Object.clone, so the data array is never
        // shared.
        return copy();
    }

    /**
     * Creates a deep copy of the matrix.
     *
     * @return copy a new matrix with the same data.
     */
    public Matrix copy()
    {
        return new Matrix(deepCopy(data));
    }

    /**
     * Sets the value of one cell in
     * the matrix.
     *
     * @param <b>i</b> the i-th row.
     * @param <b>ii</b> the ii-th column.
     * @param <b>v</b> the value.
     */
    public void set(int i, int ii, double v) {data[i][ii] = v; }



    /**
     * (static) Multiplies two matrixes and returns the resulting product matrix.
     *
     * @param <b>m1</b> left element.
     * @param <b>m2</b> right element.
     */
    public static Matrix multiply(final Matrix m1, final Matrix m2) {
        // Both operands go through their data arrays, so the row and column counts of the result
        // come from multiplyDoubles.
        return new Matrix(multiplyDoubles(m1.data, m2.data));
    }

    /**
     * (static) Multiplies two matrixes and returns the resulting product matrix.
     *
     * @param <b>m1</b> left element (m rows x n cols).
     * @param <b>m2</b> right element (n rows x k cols).
     */
    public static float[][] multiplyFloats(final float[][] m1, final float[][] m2) {

        // Reading m1[0] and m2[0] means an operand with no rows throws before the shape check.
        final int rows1 = m1.length; // m
        final int cols1 = m1[0].length; // = n
        final int rows2 = m2.length; // = n
        final int cols2 = m2[0].length; // k

        // Inner dimensions must match: a 2x3 times a 3x4 gives a 2x4 result, while 2x3 times 2x3
        // throws here.
        if (cols1 != rows2)
            throw new ArithmeticException("cant multiply matrices when they are not concatenated");
        else {
            float res[][] = new float[rows1][cols2];
            final int rankSpace = cols1; // = n

            float valueOfThisEntry = 0.0f;

            for (int i = 0; i < rows1; i++) {
                for (int ii = 0; ii < cols2; ii++) {
                    // Reset for each output cell; without it the sums would run on across cells.
                    valueOfThisEntry = 0.0f;
                    for (int k = 0; k < rankSpace; k++) {
                        // Accumulates in float, so long rows lose precision faster than in
                        // multiplyDoubles.
                        valueOfThisEntry += (m1[i][k] * m2[k][ii]);
                    }

                    res[i][ii] = valueOfThisEntry;
                }
            }

            return res;
        }
    }

    /**
     * (static) Multiplies two matrixes and returns the resulting product matrix.
     *
     * @param <b>m1</b> left element.
     * @param <b>m2</b> right element.
     */
    public static double[][] multiplyDoubles(final double[][] m1, final double[][] m2) {

        int rows1 = m1.length; // m
        // Row lengths are taken from row 0 only; ragged inner rows can throw
        // ArrayIndexOutOfBoundsException inside the loop.
        int cols1 = m1[0].length; // = n
        int rows2 = m2.length; // = n
        int cols2 = m2[0].length; // k

        if (cols1 != rows2)
            throw new ArithmeticException("cant multiply matrices when they are not concatenated");
        else {
            double res[][] = new double[rows1][cols2];
            final int rankSpace = cols1; // = n

            double valueOfThisEntry = 0.0;

            for (int i = 0; i < rows1; i++)
                for (int ii = 0; ii < cols2; ii++) {
                    valueOfThisEntry = 0.0;
                    // Each cell is the dot product of row i of m1 with column ii of m2: for rows
                    // {1,2} and columns {3,4} it gives 1*3 + 2*4 = 11.
                    for (int k = 0; k < rankSpace; k++)
                        valueOfThisEntry += (m1[i][k] * m2[k][ii]);

                    res[i][ii] = valueOfThisEntry;
                }

            return res;
        }
    }


    /**
     * Retrieves the matrix as string.
     *
     * @return the matrix entries, one row per line.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < cols; c++)
            {
               // Every value, the last in a row included, is followed by ", " before the line
               // break.
               sb.append(data[r][c]).append(", ");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

}
