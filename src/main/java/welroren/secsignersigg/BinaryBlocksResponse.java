/*
 * Response carrying three arrays filled by the caller: flat byte chunks, four-level nested byte
 * blocks and a table of boxed integers. The setters store the given array references and the
 * getters return the same arrays, so no copy is made. Each array is null until its setter runs.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class BinaryBlocksResponse extends SecPKIResponse {
  private static final long serialVersionUID = 100005l;
  
  private byte[][] chunks;
  private byte[][][][] nestedBlocks;
  private Integer[][] indexTable;

  public BinaryBlocksResponse() {
  }
  public BinaryBlocksResponse(int errCode, String errText) {
    super(errCode, errText);
  }
  public byte[][] getChunks() {
    return this.chunks;
  }
  public byte[][][][] getNestedBlocks() {
    return this.nestedBlocks;
  }
  public Integer[][] getIndexTable() {
    return this.indexTable;
  }
  public void setChunks(byte[][] chunks) {
    this.chunks = chunks;
  }
  public void setNestedBlocks(byte[][][][] nestedBlocks) {
    this.nestedBlocks = nestedBlocks;
  }
  public void setIndexTable(Integer[][] indexTable) {
    this.indexTable = indexTable;
  }
}
