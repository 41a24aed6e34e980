/*
 * Pairs a packed operator code with the operand byte tokens parsed before it;
 * ContentParser.parseCommands builds these, and name and toString resolve the code through
 * ContentParser.operatorName.
 */
package welroren.secsignersigg;

import java.util.List;

public class ContentOperator {

    public int operatorCode;

    public List<byte[]> operands;

    public ContentOperator(int operatorCode, List<byte[]> operands) {
        this.operatorCode = operatorCode;
        this.operands = operands;
    }

    /**
     * Wraps one token, such as inline image bytes, as the sole operand.
     */
    public ContentOperator(int operatorCode, byte[] token) {
        this.operatorCode = operatorCode;
        this.operands = CollectionUtils.listOf(new byte[][] {token});
    }

    public void compact() {
        this.operands = CollectionUtils.clear(operands);
    }

    public String name() {
        return ContentParser.operatorName(operatorCode);
    }

    @Override
    public String toString() {
        return name();
    }

    public int operandCount() {
        return CollectionUtils.size(this.operands);
    }
}
