/*
 * Provides AND, OR, XOR and NOT for byte and short values. Each helper widens its operands to int,
 * applies the operator and casts the result back, keeping only the low 8 or 16 bits.
 */
package app.mivenia;

import kotlin.SinceKotlin;
import kotlin.internal.InlineOnly;

public final class BitwiseOps {
   @SinceKotlin(
      version = "1.1"
   )
   @InlineOnly
   private static final byte bitwiseAndByte(byte value, byte other) {
      // For example, AND of -1 and 0x0F gives 0x0F, because the other operand masks off the
      // sign-extended bits of -1.
      return (byte)(value & other);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @InlineOnly
   private static final short bitwiseAndShort(short value, short other) {
      return (short)(value & other);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @InlineOnly
   private static final byte bitwiseNotByte(byte value) {
      // For example, 0x0F gives ~15 = -16, which as a byte is 0xF0; the cast drops the
      // sign-extended bits above bit 7.
      return (byte)(~value);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @InlineOnly
   private static final short bitwiseNotShort(short value) {
      return (short)(~value);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @InlineOnly
   private static final byte bitwiseOrByte(byte value, byte other) {
      return (byte)(value | other);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @InlineOnly
   private static final short bitwiseOrShort(short value, short other) {
      return (short)(value | other);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @InlineOnly
   private static final byte bitwiseXorByte(byte value, byte other) {
      return (byte)(value ^ other);
   }

   @SinceKotlin(
      version = "1.1"
   )
   @InlineOnly
   private static final short bitwiseXorShort(short value, short other) {
      return (short)(value ^ other);
   }
}
