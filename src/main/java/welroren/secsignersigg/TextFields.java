/*
 * Plain holder for up to twelve text values, with a private string field per value and public
 * methods that store or return them one at a time, without validation or conversion.
 */
package welroren.secsignersigg;

/**
 * Klasse zum verwalten von einer Reihe von Eingabet-Textfeldern.
 */  

public class TextFields 
{
   
   /**
    * All twelve fields start as null and accept any string, including null and empty.
    */
   private String text1;
   private String text2;
   private String text3;
   private String text4;
   private String text5;
   private String text6;
   private String text7;
   private String text8;
   private String text9;
   private String text10;
   private String text11;
   private String text12;
   
  
  	public void setText1(String text1)
    {
        this.text1 = text1;
    }
    
  	public String getText2()
    {
        return text2;
    }
    
	  public void setText2(String text2)
    {
        this.text2 = text2;
    }
    
	  public String getText3()
    {
      return text3;
    }
    
	  public void setText3(String text3)
    {
        this.text3 = text3;
    }
    
	  public String getText4()
    {
        return text4;
    }
    
	  public void setText4(String text4)
    {
        this.text4 = text4;
    }
    
	  public String getText5()
    {
        return this.text5;
    } 
    
    public void setText5(String text5)
    {
        this.text5 = text5;
    }
    
    public String getText6()
    {
        return this.text6;
    } 
    
	  public String getText7()
    {
      return this.text7;
    } 
	 
    public void setText6(String text6)
    {
        this.text6 = text6;
    } 
    
    public String getText8()
    {
         return this.text8;
    } 
    public void setText8(String text8)
    {
         this.text8 = text8;
    } 
    
   public String getText9()
    {
         return this.text9;
    } 
    
  public void setText9(String text9)
    {
         this.text9 = text9;
    } 
   
   public String getText10()
    {
        return this.text10;
    } 
    
  public void setText10(String text10)
    {
        this.text10 = text10;
    } 
    
   public String getText11()
    {
     return this.text11;
    } 
    
  public void setText11(String text11)
    {
        this.text11 = text11;
    } 
    
   public String getText12()
    {
         return this.text12;
    } 
    
 public void setText12(String text12)
    {
         this.text12 = text12;
    }
	 
}
