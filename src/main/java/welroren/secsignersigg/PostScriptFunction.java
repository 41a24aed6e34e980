package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * PDF function evaluation.<br/>
 * Supported function types:<br/>
 *  - Type 0 (Sampled Functions)<br/>
 *  - Type 4 (PostScript Calculator Functions)<br/>
 * and (partially):<br/>
 *  - Type 2 (Exponential Interpolation Function)<br/>
 *  - Type 3 (Stitching Function)<br/>
 */
public class PostScriptFunction {

   private static final Character OPEN_BRACE = new Character('{');
   private static final Character CLOSE_BRACE = new Character('}');

   private static final HashMap<String, Integer> OPERATOR_INDEX;
   static {
      // The position of each name in this list is its opcode. The switch in evaluateCalculator and
      // the 34/35 checks in parseProcedure depend on this exact order: "if" is 34, "ifelse" 35 and
      // "roll" 41.
      String[] ops = StringUtil.splitOnAnyChar(
            "abs add atan ceiling cos cvi cvr div exp floor idiv ln log mod mul neg sin sqrt sub round truncate " +
            "and bitshift eq false ge gt le lt ne not or true xor " +
            "if ifelse " +
            "copy exch pop dup index roll", new char[]{'\r', '\n', ' '});

      int nops = ops.length;
      // A capacity of twice the operator count keeps the map below its load factor, so filling it
      // never rehashes.
      OPERATOR_INDEX = new HashMap<String, Integer>(nops << 1);
      for(int i = 0; i < nops; i++) {
         OPERATOR_INDEX.put(ops[i], i);
      }
   }

   private int functionType;

   private float[] domain;
   private float[] range;
   private float[] encode;
   private float[] decode;
   private int[] sizes;
   private float[] c0;
   private float[] c1;
   private int order;
   private double exponent;

   private float[] thresholds;

   private float[] encodedSamples;

   /* PostScript calculator (Type 4) procedure */
   private Object[] procedure;

   public PostScriptFunction(int type) {
      functionType = type;
      // The default range has two outputs, each clamped to [-100, 100], until setRange replaces
      // it.
      range = new float[]{-100, 100, -100, 100};
   }

   public void setFunctionType(int ftype) {
      functionType = ftype;
   }

   public int getFunctionType() {
      return functionType;
   }

   /**
    * Samples for Type 0 function
    */
   public void loadSamples(byte[] bytes, int bps) {
      // The samples are ignored unless the type is already 0, so the type has to be set before
      // loading.
      if (bytes != null && functionType == 0) {
         // The count is total bits divided by bps, rounded down, so trailing bits that do not fill
         // a whole sample are dropped. For example, 3 bytes at 12 bits give 2 samples.
         float[] samples = new float[(int) ((long) bytes.length * 8 / bps)];
         ByteArrayInputStream bains = new ByteArrayInputStream(bytes);

         int sample = 0;
         int bitsFilled = 0;
         long bitsIn = 0;
         long bitsValue = 0;
         long mask = (1 << bps) - 1;
         float bw = (1 << bps);
         for (int w = 0; w < samples.length; w++) {
            // Bits are taken most significant first. Bytes are appended until at least bps unread
            // bits are buffered, and only the low bitsFilled bits of bitsIn are still unread.
            while (bitsFilled < bps) {
               bitsFilled += 8;
               sample = bains.read();
               bitsIn <<= 8;
               bitsIn += sample;
            }
            bitsValue = bitsIn >> (bitsFilled - bps) & mask;
            bitsFilled -= bps;
            // Each sample is scaled into [0, 1) by dividing by 2^bps, so with bps 8 a byte of 255
            // gives 255/256. decode later maps this fraction onto the output interval.
            samples[w] = bitsValue / bw;
         }
         try {
            bains.close();
         } catch (IOException e) {
         }
         encodedSamples = samples;
      }
   }

   /**
    * Samples for Type 4 function (or better the PostScript code for computing its samples)
    */
   public void loadProcedure(byte[] bytes) {
      // The procedure is ignored unless the type is already 4, so the type has to be set before
      // loading.
      if (bytes != null && functionType == 4) {
         ByteArrayInputStream bains = new ByteArrayInputStream(bytes);
         // skip the opening brace of the outer procedure
         readToken(bains);

         procedure = parseProcedure(bains);
      }
   }

   private final Object[] parseProcedure(ByteArrayInputStream bains) {
      ArrayList<Object> list = new ArrayList<Object>();

      Object result;
      while (true) {
         result = readToken(bains);
         // A nested brace becomes an Object[] entry in this list, which a following if or ifelse
         // removes again as its branch.
         if (result.equals(OPEN_BRACE)) {
            list.add(parseProcedure(bains));
            continue;
         }
         else if (result.equals(CLOSE_BRACE)) {
            return list.toArray();
         }

         if (result instanceof Number) {
            list.add(result);
         }
         else if (result instanceof CalcOp) {
            CalcOp op = (CalcOp) result;
            if (op.opcode == 34) { // If
               op.thenBranch = (Object[]) list.remove(list.size() - 1);
            }
            else if (op.opcode == 35) { // IfElse
               // ifelse takes the two preceding procedures: the last one is the else branch, and
               // the one before it is the then branch.
               op.elseBranch = (Object[]) list.remove(list.size() - 1);
               op.thenBranch = (Object[]) list.remove(list.size() - 1);
            }
            list.add(op);
         }
      }
   }

   private final Object readToken(ByteArrayInputStream bains) {
      // Skip whitespaces
      int abyte;
      while ((abyte = bains.read()) != -1) {
         if (Character.isWhitespace((char) abyte)) continue;
         break;
      }

      if (abyte == 123) {
         return OPEN_BRACE;
      }
      else if (abyte == 125) {
         return CLOSE_BRACE;
      }
      else if (abyte >= 97 && abyte <= 122) { // 'a' .. 'z', operator
         // The mark sits just after the first letter, and the loop reads one byte past the word.
         // reset followed by skip(length - 1) leaves the stream directly after the word, so a
         // following brace is read by the next call.
         bains.mark(0);

         StringBuilder sb = new StringBuilder(10);
         while (abyte >= 97 && abyte <= 122) {
            sb.append((char) abyte);
            abyte = bains.read();
         }
         bains.reset();
         bains.skip(sb.length() - 1);

         String key = sb.toString();
         Integer index = OPERATOR_INDEX.get(key);
         return new CalcOp(key, index);
      }

      // parse number
      StringBuilder sb = new StringBuilder(10);
      boolean real = false;
      bains.mark(0);
      while ((abyte >= 48 && abyte <= 57) || // 0 .. 9
            abyte == 45 || abyte == 46) { // -, .
         sb.append((char) abyte);
         if (abyte == 46) {
            real = true;
         }
         // Marking before each read lets reset push back the byte that ends the number, so the
         // next call reads it again.
         bains.mark(0);
         abyte = bains.read();
      }
      bains.reset();
      String str = sb.toString();
      // A number containing a dot becomes a Double, and any other number becomes an Integer.
      return real ? (Object) new Double(str) : Integer.valueOf(str);
   }

   public void setDecode(float[] decode) {
      // A null argument is ignored and the previous array is kept; the other array setters do the
      // same.
      if (decode != null) {
         this.decode = decode;
      }
   }

   public void setEncode(float[] encode) {
      if (encode != null) {
         this.encode = encode;
      }
   }

   public void setC0(float[] c0) {
      if (c0 != null) {
         this.c0 = c0;
      }
   }

   public void setC1(float[] c1) {
      if (c1 != null) {
         this.c1 = c1;
      }
   }

   public void setDomain(float[] domain) {
      if (domain != null) {
         this.domain = domain;
      }
   }

   public void setThresholds(float[] thresholds) {
      if (thresholds != null) {
         this.thresholds = thresholds;
      }
   }

   public void setRange(float[] range) {
      if (range != null) {
         this.range = range;
      }
   }

   public void setSizes(int[] sizes) {
      if (sizes != null) {
         this.sizes = sizes;
      }
   }

   public void setExponent(double n) {
      exponent = n;
   }

   public void setOrder(int order) {
      this.order = order;
   }

   /**
    * Fills in default encode and decode arrays for Type 0 functions.
    */
   private final void prepare() {
      // Defaults are filled only while encode or decode is still null, so arrays set earlier are
      // kept. Default encode is [0, size - 1] per input, so sizes {4, 3} give {0, 3, 0, 2}.
      // Default decode is a copy of range.
      if (functionType==0) {
         if (sizes != null) {
            if (encode == null) {
               int sl = sizes.length;
               encode = new float[sl << 1];
               for (int i=0; i < sl; i++) {
                  encode[(i << 1) + 1] = sizes[i] - 1;
               }
            }
            if (decode == null) {
               decode = new float[range.length];
               System.arraycopy(range, 0, decode, 0, decode.length);
            }
         }
      }
   }

   /** Apply a function to an input value.
    *
    * @param value The value upon which to compute the function.
    *
    * @return The function's result value, or null for Type 3 and unknown types.
    */
   public final float[] evaluate(float[] value) {
      prepare();
      float[] results = null;
      switch (functionType) {
         case 0:
            results = evaluateSampled(value);
            break;
         case 2:
            results = evaluateExponential(value);
            break;
         case 3:
            // the stitched result is not passed on
            evaluateStitched(value);
            break;
         case 4:
            results = evaluateCalculator(value);
            break;
         default:
            break;
      }
      return results;
   }

   private final float[] evaluateSampled(float[] value) {
      // outputs
      int n = range.length/2;
      float[] r= new float[n];

      clamp(value, domain);

      int l = domain.length/2;
      int valueOffset = 1;
      int[] lower = new int[l];
      int[] upper = new int[l];
      float[] frac = new float[l];

      // for each domain
      for (int i = 0; i < l; i++) {
         float domain0 = domain[i<<1];
         float encode0 = encode[i<<1];
         float domain1 = domain[(i<<1)+1];
         float encode1 = encode[(i<<1) + 1];
         float encv = encode0 +
                      (value[i] - domain0) *
                      (encode1 - encode0) /
                      (domain1 - domain0);
         // This keeps the encoded position inside [0, sizes[i] - 1], so both lower and upper index
         // existing grid points.
         if (encv < 0) {
            encv = 0;
         } else if (encv > sizes[i] -1) {
            encv = sizes[i]-1;
         }
         // When encv is a whole number, w0 equals encv, residue is 0 and frac is 1. The upper
         // corner then takes the full weight.
         float w0 = (float) Math.ceil(encv);
         float residue = w0 - encv;
         // lower and upper are already scaled by the stride of input i, so adding them across
         // inputs gives the flat grid index. With sizes {4, 3} the strides are 1 and 4, so grid
         // point (2, 1) is index 6.
         lower[i] = (int) encv * valueOffset;
         upper[i] = (int) w0 * valueOffset;
         frac[i] = 1 - residue;
         if (valueOffset > 0) {
            valueOffset *= sizes[i];
         } else {
            valueOffset = sizes[i];
         }

      }
      for (int j=0; j < n; j++) {
         float derv = 0;
         // This is multilinear interpolation over the 2^l corners of the enclosing grid cell. Bit
         // i of c picks the upper or lower sample along input i, and the corner weight is the
         // product of frac or 1 - frac, so two inputs sum four samples.
         for (int c = 0; c < (1 << l); c++) {
            float weight = 1;
            int offset = 0;
            for (int i = 0; i < l; i++) {
               boolean hi = ((c >> i) & 1) != 0;
               weight *= hi ? frac[i] : 1 - frac[i];
               offset += hi ? upper[i] : lower[i];
            }
            // Samples are interleaved with n outputs per grid point, so output j of a grid point
            // is at offset * n + j.
            derv += weight * encodedSamples[offset * n + j];
         }
         float decode0 = decode[j<<1];
         r[j] = decode0 + derv * (decode[(j<<1)+1] - decode0);
      }
      clamp(r, range);
      return r;
   }

   // for now just the first dimension is evaluated!
   private final float[] evaluateStitched(float[] value) {
      float[] result = new float[3];
      if (range != null) {
         result = new float[range.length/2];
      }

      clamp(value, domain);

      float input = value[0];
      // The loop searches down for the last threshold not above the input. After index++, index is
      // the count of thresholds at or below the input. With thresholds {0.5} on domain [0, 1],
      // input 0.7 gives index 1 and bounds [0.5, 1].
      int index = thresholds.length - 1;
      while (index >= 0) {
         if (input >= thresholds[index]) break;
         index--;
      }
      index++;

      float[] input2 = new float[1];
      float bounds0 = domain[0];
      float bounds1 = domain[1];
      if (index > 0) {
         bounds0 = thresholds[index-1];
      }
      if (index < thresholds.length) {
         bounds1 = thresholds[index];
      }

      {
         float encode0 = encode[index << 1];
         input2[0] = encode0 +
                     (input - bounds0) *
                     (encode[(index << 1) + 1] - encode0) /
                     (bounds1 - bounds0);
      }

      if (range != null) {
         clamp(result, range);
      }

      return result;
   }

   /**
    * Evaluate a Type 4 function for a given input.
    */
   private final float[] evaluateCalculator(float[] input) {
      clamp(input, domain);

      int n = range.length/2;
      int n0 = domain.length/2;

      float[] results = new float[n];
      // The operand stack has a fixed depth of 100 entries.
      double[] stack = new double[100];
      int top = 0;

      // Inputs are pushed in order, so the first input ends up deepest on the stack.
      for (int i = 0; i < n0; i++) {
         stack[top++] = input[i];
      }

      if (procedure != null) {
         Object[] proc = procedure;
         ArrayList<Object> callers = new ArrayList<Object>();
         // callers holds pairs of procedure and index, pushed in that order and popped in reverse.
         // When a branch runs out, execution resumes in the caller right after the if or ifelse,
         // because continue increments the restored index.
         for (int i = 0; i < proc.length || !callers.isEmpty(); i++) {
            if (i >= proc.length) {
               i = (Integer) callers.remove(callers.size() - 1);
               proc = (Object[]) callers.remove(callers.size() - 1);
               continue;
            }
            Object obj = proc[i];
            if (obj instanceof Number) {
               stack[top++] = ((Number) obj).doubleValue();
               continue;
            }
            CalcOp operator = (CalcOp) obj;
            // The top operand is read once up front. Binary operators use it as the second operand
            // and write the result over the first.
            double intVal = top > 0 ? stack[top-1] : 0;
            int value = 0;
            switch (operator.opcode) {
               case 0: // abs, num1 abs, absolute value of num1
                  stack[top-1] = Math.abs(intVal);
                  break;
               case 1: // add, num1 num2 add, sum of num1 and num2
                  stack[top-2] += intVal;
                  top--;
                  break;
               case 2: // atan, num den atan, arctangent of num/den in degrees
                  stack[top-2] = Math.toDegrees(Math.atan2(stack[top-2], intVal));
                  // This keeps the angle in [0, 360): num -1 and den 0 give -90, which is stored
                  // as 270.
                  if (stack[top-2] < 0) {
                     stack[top-2] += 360;
                  }
                  top--;
                  break;
               case 3: // ceiling, num1 ceiling, ceiling of num1
                  stack[top-1] = Math.ceil(intVal);
                  break;
               case 4: // cos, angle cos, cosine of angle
                  stack[top-1] = Math.cos(Math.toRadians(intVal));
                  break;
               case 5: // cvi, num1 cvi, num1 truncated to an integer
                  stack[top-1] = (int) intVal;
                  break;
               case 6: // cvr, num1 cvr, num1 converted to a real
                  stack[top-1] = intVal;
                  break;
               case 7: // div, num1 num2 div, quotient of num1 divided by num2
                  stack[top-2] /= intVal;
                  top--;
                  break;
               case 8: // exp, base exponent exp, base raised to the exponent power
                  stack[top-2] = Math.pow(stack[top-2], intVal);
                  top--;
                  break;
               case 9: // floor, num1 floor, largest integer <= num1
                  stack[top-1] = Math.floor(intVal);
                  break;
               case 10: // idiv, int1 int2 idiv quotient of int1 divided by int2
                  stack[top-2] = ((int) stack[top-2]) / (int) intVal;
                  top--;
                  break;
               case 11: // ln, num ln, natural logarithm of num
                  stack[top-1] = Math.log(intVal);
                  break;
               case 12: // log, num log, logarithm base 10 of num
                  stack[top-1] = Math.log(intVal) / Math.log(10);
                  break;
               case 13: // mod, int1 int2 mod, remainder of int1 divided by int2
                  stack[top-2] = ((int) stack[top-2]) % ((int) intVal);
                  top--;
                  break;
               case 14: // mul, num1 num2 mul, product of num1 and num2
                  stack[top-2] *= intVal;
                  top--;
                  break;
               case 15: // neg, num1 neg, negative of num1
                  stack[top-1] = -intVal;
                  break;
               case 16: // sin, angle sin, sine of angle
                  stack[top-1] = Math.sin(Math.toRadians(intVal));
                  break;
               case 17: // sqrt, num sqrt, square root of num
                  stack[top-1] = Math.sqrt(intVal);
                  break;
               case 18: // sub, num1 num2 sub, difference of num1 and num2
                  stack[top-2] -= intVal;
                  top--;
                  break;
               case 19: // round, num1 round, num1 rounded to the nearest integer
                  // Math.round on a float rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
                  stack[top-1] = Math.round((float) intVal);
                  break;
               case 20: // truncate, num1 truncate, num1 with its fraction part removed
                  stack[top-1] = (int) intVal;
                  break;
               case 21: // and, bool1 bool2 and, conjunction of two values
                  stack[top-2] = (int) stack[top-2] & (int) intVal;
                  top--;
                  break;
               case 22: // bitshift, int1 shift bitshift, bitwise shift of int1 (positive is left, negative is right)
                  stack[top-2] = (int)stack[top-2] << (int) intVal;
                  top--;
                  break;
               case 23: // eq, any1 any2 eq, true if any1 is equal to any2, otherwise false
                  stack[top-2] = stack[top-2] == intVal ? 1 : 0;
                  top--;
                  break;
               case 24: // false, push false onto stack
                  stack[top++] = 0;
                  break;
               case 25: // ge, num1 num2 ge, true if num1 is greater than or equal to num2, otherwise false
                  stack[top-2] = stack[top-2] >= intVal ? 1 : 0;
                  top--;
                  break;
               case 26: // gt, num1 num2 gt, true if num1 is greater than num2, otherwise false
                  stack[top-2] = stack[top-2] > intVal ? 1 : 0;
                  top--;
                  break;
               case 27: // le, num1 num2 le, true if num1 is less than or equal to num2, otherwise false
                  stack[top-2] = stack[top-2] <= intVal ? 1 : 0;
                  top--;
                  break;
               case 28: // lt, num1 num2 lt, true if num1 is less than num2, otherwise false
                  stack[top-2] = stack[top-2] < intVal ? 1 : 0;
                  top--;
                  break;
               case 29: // ne, any1 any2 ne, true if any1 is not equal to any2, otherwise false
                  stack[top-2] = stack[top-2] == intVal ? 0 : 1;
                  top--;
                  break;
               case 30: // not, logical not of a boolean, bitwise not of other integers
                  value = (int)intVal;
                  // 1 and 0 are treated as booleans, and any other value is complemented bitwise,
                  // so 5 becomes -6.
                  if (value == 1) {
                     stack[top-1] = 0;
                  } else if (value ==0) {
                     stack[top-1] = 1;
                  } else {
                     stack[top-1] = ~ (int)intVal;
                  }
                  break;
               case 31: // or, bool1 bool2 or, disjunction of two values
                  stack[top-2] = (int) stack[top-2] | (int) intVal;
                  top--;
                  break;
               case 32: // true, push true onto stack
                  stack[top++] = 1;
                  break;
               case 33: // xor, bool1 bool2 xor, exclusive disjunction of two values
                  stack[top-2] = (int) stack[top-2] ^ (int) intVal;
                  top--;
                  break;
               case 34: // if, bool proc if, executes proc if bool is true
                  // The condition is popped before the branch runs. Booleans are kept on the stack
                  // as 1 and 0.
                  top--;
                  if (intVal != 0) {
                     callers.add(proc);
                     callers.add(i);
                     proc = operator.thenBranch;
                     // Setting i to -1 lets the loop increment start the branch at element 0.
                     i = -1;
                  }
                  break;
               case 35: // ifelse, bool proc1 proc2 ifelse, executes proc1 if bool is true, otherwise proc2
                  top--;
                  callers.add(proc);
                  callers.add(i);
                  proc = intVal != 0 ? operator.thenBranch : operator.elseBranch;
                  i = -1;
                  break;
               case 36: // copy, any1 .. anyn n copy, duplicates the top n values
                  value = (int) intVal;
                  top--;
                  System.arraycopy(stack, top - value, stack, top, value);
                  top += value;
                  break;
               case 37: // exch, any1 any2 exch, swaps the top two values
                  stack[top-1] = stack[top-2];
                  stack[top-2] = intVal;
                  break;
               case 38: // pop, any pop, removes any from the operand stack
                  top--;
                  break;
               case 39: // dup, any dup any any, duplicates any
                  stack[top++] = intVal;
                  break;
               case 40: // index (xn..x1 n (n=2) -> xn..x1 xn)
                  value = (int) intVal;
                  top--;
                  // After n is popped, the entry n positions below the top is copied onto the top,
                  // so 0 index duplicates the top.
                  stack[top] = stack[top - value - 1];
                  top++;
                  break;
               case 41: // roll, any(n-1)..any0 n j roll, rolls the top n values j positions
                  value = (int) stack[top-2];
                  top -= 2;
                  if (value > 0) {
                     // The shift is normalised into [0, value), so a negative count rolls the
                     // other way: with 3 values, -1 becomes 2. For example, a b c 3 1 roll gives c
                     // a b.
                     int shift = (((int) intVal % value) + value) % value;
                     double[] tmp = new double[value];
                     for (int k = 0; k < value; k++) {
                        tmp[(k + shift) % value] = stack[top - value + k];
                     }
                     System.arraycopy(tmp, 0, stack, top - value, value);
                  }
                  break;
               default:
                  break;
            }
         }
      }
      // The outputs are the bottom n stack entries, not the top ones.
      for (int j=0;j < n;j++) {
         results[j] = (float) stack[j];
      }
      clamp(results, range);
      return results;
   }

   /**
    * Evaluate a Type 2 function for a given input
    */
   private final float[] evaluateExponential(float[] input) {
      clamp(input, domain);
      int length = c0.length;
      // Only the first input is used.
      float value = input[0];
      float[] results = new float[length];

      // An exponent of 1 is plain linear interpolation and skips Math.pow.
      if (exponent == 1) {
         for (int j = 0; j < length; j++) {
            results[j] = c0[j] + value * (c1[j] - c0[j]);
         }
      }
      else {
         for (int j = 0; j < length; j++) {
            results[j] = c0[j] + (float) Math.pow(value, exponent) * (c1[j] - c0[j]);
         }
      }

      if (range != null) {
         clamp(results, range);
      }
      return results;
   }

   private static void clamp(float[] value, float[] range) {
      // This clamps in place, pairwise, over the smaller of the value count and the number of
      // range pairs, and leaves extra values untouched. It changes the caller's input array.
      for (int i = Math.min(value.length, range.length>>1), off, j =0; j < i; j++) {
         off = j<<1;
         float lower = range[off];
         float upper = range[off + 1];
         if (value[j] < lower) {
            value[j] = lower;
         } else if (value[j] > upper) {
            value[j] = upper;
         }
      }
   }

   /**
    * Each CalcOp is one operator token. thenBranch and elseBranch are set only for if and ifelse.
    */
   private class CalcOp {
      private String name;
      private int opcode;
      private Object[] thenBranch;
      private Object[] elseBranch;

      public CalcOp(String name, int opcode) {
         this.name = name;
         this.opcode = opcode;
      }

      @Override
      public String toString() {
         return "CalcOp{" + name + " " + opcode + "}";
      }
   }

   /** bits per sample of the sampled (Type 0) function data */
   private int bitsPerSample = 8;

   public void setBitsPerSample(int bitsPerSample) {
      this.bitsPerSample = bitsPerSample;
   }

   public int getBitsPerSample() {
      return bitsPerSample;
   }
}
