package com.mycompany.blockchaincontroller;

public class Testing {
    /**
     * @param args the command line arguments
     */
    public static void test(String[] args) {
        int BlockSize=8388608; //In bits (1 MB)
        int NoOfBlocks=25; //Blocks that have to be mined
        double StartCf=0.01;
        double EndCf=0.2;
        int bandwidth=10485760; //In bits per second
        
        // With these values: 2 × 8388608 × 1000 / (0.01 × 10485760) = 160000 milliseconds.
        int TimetoMine=(int) (Math.round(2.0*BlockSize*1000.0)/(StartCf*bandwidth));
        System.out.println(TimetoMine);
    }
    
}
