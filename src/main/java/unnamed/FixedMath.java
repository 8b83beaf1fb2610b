/*
 * Integer fixed-point math on a scale where 1024 stands for 1: table-driven sine and cosine of
 * whole degrees, a table-seeded integer square root, and helpers for int vectors of 2 or 3
 * components. sin and cos read the sine table, while sqrt, length and normalize share sqrt, whose
 * table the static block fills at class load. The vector helpers write into an array the caller
 * passes and return it, so calls can be chained.
 */
package unnamed;

public final class FixedMath
{

   // angle in degrees, result scaled by 1024
   public static final int sin(int p_nAngle)
   {
      boolean bMirror = false;
      boolean bInverse = false;
      int nTemp;
      // Sine is odd, so a negative angle is made positive and its sign is restored at the end.
      if (p_nAngle < 0)
      {
         p_nAngle = -p_nAngle;
         bInverse = true;
      }
      if (p_nAngle >= 360)
      {
         p_nAngle = p_nAngle % 360;
      }
      // Angles 181 to 359 become 360 minus the angle with the sign flipped, and 91 to 180 then
      // fold onto 0 to 89.
      if (p_nAngle > 180)
      {
         p_nAngle = 360 - p_nAngle;
         bMirror = true;
      }
      if ((p_nAngle > 90) && (p_nAngle <= 180))
      {
         p_nAngle = 180 - p_nAngle;
      }
      // The angle is now 0 to 90: below 90 it indexes the table, and 90 alone uses 256. Example:
      // 210 folds to 150, then to 30, reads entry 30 and is negated.
      if ((nTemp = ((p_nAngle * 90) / 90)) < 90)
      {
         nTemp = unsigned(sineTable[nTemp]);
      }
      else
      {
         nTemp = 256;
      }
      if (bMirror)
      {
         nTemp = -(nTemp);
      }
      if (bInverse)
      {
         nTemp = -(nTemp);
      }
      // The table is on a 256 scale, so shifting left by 2 gives the 1024 scale; sin(-270) folds
      // to 90, is flipped twice and returns 1024.
      return (nTemp << 2);
   }

   /**
    * cos(0) returns sin(90), which is 1024.
    */
   public final static int cos(int a)
   {
      return sin(a + 90);
   }

   public static final int sqrt(int v)
   {
      if (v < 0)
         return 0xFFFF;

      int b = 0;
      int n = 0;

      // v is shifted right by an even amount 2k so that at most 8 bits index the table. That
      // divides the root by 2^k, and shifting the entry by k minus 4 undoes both that and the
      // table's scale of 16. Example: v of 2^30 or more reads entry v >> 24 and shifts it left by
      // 8.
      if (v >= 65536)
      {
         if (v >= 16777216)
         {
            if (v >= 268435456)
            {
               if (v >= 1073741824)
               {
                  b = unsigned(sqrtTable[(v >> 24)]) << 8;
               }
               else
               {
                  b = unsigned(sqrtTable[(v >> 22)]) << 7;
               }
            }
            else if (v >= 67108864)
            {
               b = unsigned(sqrtTable[(v >> 20)]) << 6;
            }
            else
            {
               b = unsigned(sqrtTable[(v >> 18)]) << 5;
            }
         }
         else
         {
            if (v >= 1048576)
            {
               if (v >= 4194304)
                  b = unsigned(sqrtTable[(v >> 16)]) << 4;
               else
                  b = unsigned(sqrtTable[(v >> 14)]) << 3;
            }
            else if (v >= 262144)
            {
               b = unsigned(sqrtTable[(v >> 12)]) << 2;
            }
            else
            {
               b = unsigned(sqrtTable[(v >> 10)]) << 1;
            }
            n = 1;
         }
      }
      else
      {
         // Below 256 the entry is read directly and its scale of 16 dropped.
         if (v < 256)
         {
            return unsigned(sqrtTable[v]) >> 4;
         }
         if (v >= 4096)
         {
            if (v >= 16384)
            {
               b = unsigned(sqrtTable[(v >> 8)]) + 1;
            }
            else
            {
               b = (unsigned(sqrtTable[(v >> 6)]) >> 1) + 1;
            }
         }
         else if (v >= 1024)
         {
            b = (unsigned(sqrtTable[(v >> 4)]) >> 2) + 1;
         }
         else
         {
            b = (unsigned(sqrtTable[(v >> 2)]) >> 3) + 1;
         }
         n = 2;
      }

      // Seeds for v below 65536 are used as they are. Above that, one step for v below 2^24 and
      // two steps beyond it average b with v / b, rounding up.
      if (n == 2)
      {
      }
      else if (n == 1)
      {
         b = (b + 1 + v / b) >> 1;
      }
      else
      {
         b = (b + 1 + v / b) >> 1;
         b = (b + 1 + v / b) >> 1;
      }

      // The estimate may be one too high, so a single decrement is taken when b*b exceeds v.
      if ((b * b) > v)
      {
         --b;
      }

      return b;
   }

   /**
    * Each component is read before it is written, so dest may be either operand.
    */
   public static final void subtract(int[] p_aDest, int[] p_aOperand1, int[] p_aOperand2)
   {
      p_aDest[0] = p_aOperand1[0] - p_aOperand2[0];
      p_aDest[1] = p_aOperand1[1] - p_aOperand2[1];
   }

   /**
    * The low 5 bits are dropped before squaring to keep the squares smaller and restored after the
    * root, so the result is a multiple of 32. Example: (3200, 0) gives sqrt(10000) << 5, which is
    * 3200.
    */
   public static final int length(int[] p_aVector)
   {
      int nX;
      int nY;

      return sqrt((nX = p_aVector[0] >> 5) * nX + (nY = p_aVector[1] >> 5) * nY) << 5;
   }

   /**
    * Maps -128 to 128 and -1 to 255; non-negative bytes are unchanged.
    */
   private static int unsigned(byte b)
   {
      return (b + 256) % 256;
   }

   /**
    * Rounds down to a multiple of 1024: 2500 gives 2048 and -1 gives -1024.
    */
   public static final int alignDown(int i)
   {
      return (i & ~0x3ff);
   }

   public static final int[] zero(int[] vector)
   {
      vector[2] = 0;
      vector[1] = 0;
      vector[0] = 0;
      return vector;
   }

   public static final int[] set(int[] vector, int x, int y, int z)
   {
      vector[0] = x;
      vector[1] = y;
      vector[2] = z;
      return vector;
   }

   /**
    * Scales a 3-component vector to length 1024. The input is copied to temp before result is
    * written, so result may be the same array as vector. Example: (2048, 0, 0) gives (1024, 0, 0).
    */
   public static final int[] normalize(int[] result, int[] vector)
   {
      int[] temp = new int[3];
      temp[0] = vector[0] >> 5;
      temp[1] = vector[1] >> 5;
      temp[2] = vector[2] >> 5;
      // The length is found as in length, from components with their low 5 bits dropped.
      int length = FixedMath.sqrt(temp[0] * temp[0] + temp[1] * temp[1] + temp[2] * temp[2]) << 5;
      // Scaling back leaves each component with its low 5 bits cleared, and these values are the
      // ones divided.
      temp[0] = temp[0] << 5;
      temp[1] = temp[1] << 5;
      temp[2] = temp[2] << 5;
      if (length != 0)
      {
         final int shift = 10;
         final int one = (1 << shift);
         result[0] = (one * temp[0]) / length;
         result[1] = (one * temp[1]) / length;
         result[2] = (one * temp[2]) / length;
      }
      else
      {
         // A length of 0 gives the zero vector instead of a division by zero.
         zero(result);
      }
      return result;
   }

   /**
    * Computes v1 × v2 on the 1024 scale, shifting each product right by 10 to stay on it. All
    * products are taken before result is written, so result may be v1 or v2. Example: (1024, 0, 0)
    * × (0, 1024, 0) gives (0, 0, 1024).
    */
   public static final int[] cross(int[] result, int[] v1, int[] v2)
   {
      final int fpDivisor = 10;
      final int vzFpProduct1 = (v1[2] * v2[1] >> fpDivisor);
      final int vzFpProduct2 = (v1[2] * v2[0] >> fpDivisor);
      final int vzFpProduct3 = (v1[0] * v2[2] >> fpDivisor);
      final int vzFpProduct4 = (v1[0] * v2[1] >> fpDivisor);
      final int vzFpProduct5 = (v1[1] * v2[0] >> fpDivisor);
      final int vzFpProduct6 = (v1[1] * v2[2] >> fpDivisor);
      result[0] = vzFpProduct6 - vzFpProduct1;
      result[1] = vzFpProduct2 - vzFpProduct3;
      result[2] = vzFpProduct4 - vzFpProduct5;
      return result;
   }

   /**
    * 90 entries, for angles 0 to 89, read through unsigned so that negative bytes stand for 128 to
    * 255.
    */
   private static byte[] sineTable = new byte[]
   {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79,
            83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99,
            -95, -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37,
            -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4,
            -3, -2, -2, -1, -1, -1, -1, -1};

   /**
    * sqrt only indexes it with 0 to 255.
    */
   private static byte[] sqrtTable = null;

   static
   {
      /*
       * Initialize square root table.
       */
      int[] m = new int[]
      {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22,
               23, 24, 26, 27, 28, 30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64,
               66, 70, 73, 78, 90};
      int[] n = new int[]
      {180, 167, 162, 158, 155, 152, 150, 147, 145, 143, 141, 139, 137, 135,
               133, 131, 130, 128, 126, 125, 123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 109, 108, 106, 105,
               104, 102, 101, 100, 98, 97, 96, 95, 93, 92, 91, 89, 88, 87, 86, 84, 83, 82, 81, 79, 78, 77, 75, 74,
               73, 71, 70, 69, 67, 66, 65, 63, 62, 60, 59, 57, 56, 54, 53, 51, 49, 48, 46, 44, 42, 40, 38, 36, 34,
               32, 29, 27, 24, 21, 17, 12, 0};
      // square roots of 0..255, scaled by 16, stored as unsigned bytes
      sqrtTable = new byte[]
      {0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65,
               67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103,
               104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125,
               126, -128, -128, -127, -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -112,
               -111, -110, -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, -96, -96, -95, -94,
               -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81, -80, -80, -79, -78, -78, -77, -76,
               -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65, -64, -64, -63, -63, -62, -61, -61, -60,
               -59, -59, -58, -57, -57, -56, -55, -55, -54, -53, -53, -52, -52, -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45,
               -44, -44, -43, -42, -42, -41, -41, -40, -39, -39, -38, -38, -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31,
               -30, -30, -29, -29, -28, -27, -27, -26, -26, -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18,
               -17, -16, -16, -15, -15, -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -5, -4,
               -4, -3, -3, -2, -2, -1};
   }

}
