/*
 * Static helpers that each do one small step: removing an element from an XMLBeans TypeStore,
 * building strings, buffers or JSONObjects, printing to a stream, resolving a schema component by
 * handle, setting fields on a POI ExtendedFormatRecord, and writing a Ptg class byte. The methods
 * hold no fields and none calls another, so they can be called in any order and each result
 * depends only on the arguments. Some return a value unrelated to their main action, such as a sum
 * of two extra arguments.
 */
package com.brideria.unexcelmodule;

import javax.xml.namespace.QName;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintStream;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.util.HexDump;
import org.apache.poi.util.LittleEndianOutput;
import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.SchemaComponent;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.impl.values.TypeStore;

public class JsonHelper {
   /**
    * Removes the element matching name at position index minus offset (index 5, offset 2 removes
    * position 3), then returns left plus right, which the removal does not affect.
    */
   public static int removeNamedElement(int index, int offset, TypeStore store, QName name, int left, int right) {
      store.remove_element(name, index - offset);
      return left + right;
   }

   /**
    * Same as removeNamedElement, but any element whose name is in the set can match.
    */
   public static int removeSetElement(int index, int offset, TypeStore store, QNameSet set, int left, int right) {
      store.remove_element(set, index - offset);
      return left + right;
   }

   /**
    * Multiplies the character count, then adds; "abc" with factor 3 and addend 1 gives 10.
    */
   public static int lengthTimesPlus(String text, int factor, int addend) {
      return text.length() * factor + addend;
   }

   public static JSONObject create(String key, Object value) {
      JSONObject object = new JSONObject();
      object.put(key, value);
      return object;
   }

   /**
    * Appends unpadded lowercase hex, so 255 appends "ff"; the returned string also holds whatever
    * the buffer already contained.
    */
   public static String appendHex(int value, StringBuffer buffer) {
      buffer.append(Integer.toHexString(value));
      return buffer.toString();
   }

   /**
    * Uses the runtime class, so a subclass instance yields the subclass name; object must not be
    * null.
    */
   public static String appendClassName(Object object, StringBuilder builder, String suffix) {
      return builder.append(object.getClass().getName()).append(suffix).toString();
   }

   public static String newBufferWithInt(String text, int value) {
      return (new StringBuffer()).append(text).append(value).toString();
   }

   public static String newBufferConcat(String first, String second) {
      return new StringBuffer().append(first).append(second).toString();
   }

   public static String newBufferConcat3(String first, String second, String third) {
      return new StringBuffer().append(first).append(second).append(third).toString();
   }

   /**
    * Mutates the caller's builder, and the returned string includes its earlier contents.
    */
   public static String appendIntToString(StringBuilder builder, int value, String suffix) {
      builder.append(value).append(suffix);
      return builder.toString();
   }

   /**
    * Writes the hex form from HexDump.shortToHex and the separator into buffer, but returns other
    * with text appended; the two buffers stay separate unless the same instance is passed.
    */
   public static StringBuffer appendShortHexChar(int value, StringBuffer buffer, char separator, StringBuffer other, String text) {
      buffer.append(HexDump.shortToHex(value)).append(separator);
      return other.append(text);
   }

   /**
    * Same as appendShortHexChar with a String separator instead of a char.
    */
   public static StringBuffer appendShortHexString(int value, StringBuffer buffer, String separator, StringBuffer other, String text) {
      buffer.append(HexDump.shortToHex(value)).append(separator);
      return other.append(text);
   }

   public static StringBuffer newBuffer(String text) {
      return new StringBuffer().append(text);
   }

   /**
    * Mutates and returns the same buffer, so calls can be chained.
    */
   public static StringBuffer appendFourStrings(StringBuffer buffer, String first, String second, String third, String fourth) {
      buffer.append(first).append(second).append(third).append(fourth);
      return buffer;
   }

   public static StringBuilder newBuilderIntSuffix(String prefix, int value, String suffix) {
      return new StringBuilder()
        .append(prefix)
        .append(value)
        .append(suffix);
   }

   /**
    * Mutates and returns the caller's builder rather than a copy.
    */
   public static StringBuilder appendIntAndStrings(StringBuilder builder, int value, String first, String second, String third) {
      builder.append(value).append(first).append(second).append(third);
      return builder;
   }

   /**
    * Returns the error as Throwable because that is what initCause returns; callers must cast or
    * throw it.
    */
   public static Throwable newNoClassDefFound(Throwable cause) {
      return new NoClassDefFoundError().initCause(cause);
   }

   /**
    * Looks up the named type system through the class's loader, then resolves the handle inside
    * that system.
    */
   public static SchemaComponent resolveComponent(Class type, String typeSystemName, String handle) {
      SchemaTypeSystem typeSystem = XmlBeans.typeSystemForClassLoader(type.getClassLoader(), typeSystemName);
      return typeSystem.resolveHandle(handle);
   }

   /**
    * Puts two entries; if key equals numberKey, the number overwrites value.
    */
   public static void putWithCode(JSONObject object, String key, Object value, int number, String numberKey) {
      object.put(key, value);
      object.put(numberKey, number);
   }

   public static void printWithInt(String text, int value, PrintStream stream) {
      stream.println(new StringBuilder().append(text).append(value).toString());
   }

   public static void printWithObject(String text, Object value, PrintStream stream) {
      stream.println(new StringBuilder().append(text).append(value).toString());
   }

   /**
    * Stores each short on the record as passed, with no validation.
    */
   public static void setFontAndFormat(ExtendedFormatRecord record, short fontIndex, short formatIndex, short cellOptions, short alignmentOptions) {
      record.setFontIndex(fontIndex);
      record.setFormatIndex(formatIndex);
      record.setCellOptions(cellOptions);
      record.setAlignmentOptions(alignmentOptions);
   }

   /**
    * Writes a single byte equal to the Ptg class plus base; class 1 with base 32 writes 33.
    */
   public static void writePtg(Ptg ptg, int base, LittleEndianOutput output) {
      output.writeByte(ptg.getPtgClass() + base);
   }

   public static String concatInt(String text, int value) {
      return new StringBuilder().append(text).append(value).toString();
   }

   /**
    * StringBuffer counterpart of concatIntString, giving the same text.
    */
   public static String concatIntBuffer(String prefix, int value, String suffix) {
      return new StringBuffer().append(prefix).append(value).append(suffix).toString();
   }

   public static String concatStrings(String first, String second) {
      return new StringBuilder().append(first).append(second).toString();
   }

   public static String concatThree(String first, String second, String third) {
      return new StringBuilder().append(first).append(second).append(third).toString();
   }

   public static StringBuffer toBuffer(String text) {
      return new StringBuffer().append(text);
   }

   /**
    * Sets the record's indent, border and palette option fields, complementing setFontAndFormat.
    */
   public static void setIndentAndPalette(ExtendedFormatRecord record, short indentionOptions, short borderOptions, short paletteOptions, short adtlPaletteOptions) {
      record.setIndentionOptions(indentionOptions);
      record.setBorderOptions(borderOptions);
      record.setPaletteOptions(paletteOptions);
      record.setAdtlPaletteOptions(adtlPaletteOptions);
   }

   public static String concatIntString(String prefix, int value, String suffix) {
      return new StringBuilder().append(prefix).append(value).append(suffix).toString();
   }

   /**
    * Returns the buffer itself instead of a string, so callers can keep appending.
    */
   public static StringBuffer concatThreeBuffer(String first, String second, String third) {
      return new StringBuffer().append(first).append(second).append(third);
   }

   public static StringBuilder newBuilder(String text) {
      return new StringBuilder().append(text);
   }
}
