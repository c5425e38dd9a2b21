// Stands in for mn.infinite.simple_range_bar.IRangeBarFormatter, which no registry here serves:
// turns a pin's tick value into the label drawn above the pin.
package mn.infinite.simple_range_bar;

public interface IRangeBarFormatter {
    String format(String value);
}
