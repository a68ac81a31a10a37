/*
 * Runs a console controller that drives a ring of mining nodes over TCP. A background Server
 * thread accepts node connections on port 12121 and appends each socket's streams and address to
 * three shared lists. Meanwhile main reads block size, block count, a Cf range and a topology from
 * standard input. For the circle topology it then runs one round per Cf value: each node is sent a
 * one-line mine command naming its successor, through one SendCommand thread per node, and main
 * joins them all and prints and clears the reply lines gathered in Stats. Only nodes connected
 * when a round starts get that round's command.
 */
package com.mycompany.blockchaincontroller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

    /**
     * Index i in InputStreams, OutputStreams and IPs refers to the same connection, since Server
     * appends to all three for each accepted socket.
     */
    public static ArrayList<InputStream> InputStreams = new ArrayList<InputStream>();
    public static ArrayList<OutputStream> OutputStreams = new ArrayList<OutputStream>();
    public static ArrayList<String> IPs = new ArrayList<String>();
    /**
     * Reply lines of the current round, one per node, filled by SendCommand threads and emptied by
     * main after each round.
     */
    public static ArrayList<String> Stats=new ArrayList<String>();
    public static void main(String[] args) throws IOException, InterruptedException {
        
        //Start Listening for nodes    
        new Server();
        
        int BlockSize=8388608; //In bits (1 MB)
        int NoOfBlocks=25; //Blocks that have to be mined
        double StartCf=0.5;
        double EndCf=0.5;
        int bandwidth=10485760; //In bits per second
        int Topology=1;
        BufferedReader Br=new BufferedReader(new InputStreamReader(System.in));        
        System.out.println("Enter block size (8388608 bits for 1 MB default), press Enter for default:");
        String line=Br.readLine();
        // An empty line keeps the default; text that does not parse throws NumberFormatException
        // out of main.
        if(line.length()>0)
        {
            BlockSize=Integer.parseInt(line);
        }
        System.out.println("Enter no of blocks to mine, press Enter for default(25):");
        line=Br.readLine();
        if(line.length()>0)
        {
            NoOfBlocks=Integer.parseInt(line);
        }
  
        System.out.println("Enter start cf, press Enter for default(0.01):");
        line=Br.readLine();
        if(line.length()>0)
        {
            StartCf=Double.parseDouble(line);
        }
        
        System.out.println("Enter end cf, press Enter for default(0.2):");
        line=Br.readLine();
        if(line.length()>0)
        {
            EndCf=Double.parseDouble(line);
        }
        
        System.out.println("Enter Topology, 1. Circle, 2. Tree, press Enter for default(1)");
        line=Br.readLine();
        if(line.length()>0)
        {
            Topology=Integer.parseInt(line);
        }
        System.out.println("Press Enter to send mining command:");
        line=Br.readLine();
        
        if(Topology==1 && OutputStreams.isEmpty())
        {
            System.out.println("No nodes connected");
        }
        else if(Topology==1)
        {
            // Each Cf value is one full mining round. The next round starts only after every node
            // has replied, and the defaults run exactly one round at Cf 0.5. Adding 0.01 drifts, so
            // EndCf is given half a step to spare and its own round still runs.
            for(double Cf=StartCf;Cf<=EndCf+0.005;Cf+=0.01)
            {
                // Grows with node count plus one and block size, and falls as Cf rises. Math.round
                // covers only the numerator, and the double quotient is then cast down to int.
                // Example with 2 nodes and defaults: 3*8388608*1000 = 25165824000, divided by
                // 0.5*10485760 = 5242880, gives 4800 ms.
                int TimetoMine=(int) (Math.round((double)(OutputStreams.size()+1)*BlockSize*1000.0)/(Cf*bandwidth)); //In Milliseconds
                System.out.println("Time to mine="+TimetoMine);
                // A single node has no neighbour, so its nodes= field is left empty.
                if(OutputStreams.size()==1)
                {
                    //Mine at 1st node only
                    String Command="mine nodes= port=13131 BlockSize="+BlockSize+" TimeToMine="+TimetoMine+" BlocksToMine="+NoOfBlocks;
                    Thread t=new SendCommand(Command,InputStreams.get(0),OutputStreams.get(0));
                    t.start();
                    t.join(); //Wait for the node to finish Mining
                    Stats.clear(); //Its line is already printed
                    
                }
                else
                {
                    ArrayList<Thread> Threads=new ArrayList<Thread>();
                    // Ring wiring: with 3 nodes, node 0 is told of node 1, node 1 of node 2, and
                    // node 2, below, of node 0.
                    for(int i=0;i<OutputStreams.size()-1;i++)
                    {
                        //Each node gets the next node's address; the last node is handled below
                        String Command="mine nodes="+IPs.get(i+1)+" port=13131 BlockSize="+BlockSize+" TimeToMine="+TimetoMine+" BlocksToMine="+NoOfBlocks;  

                        Thread t=new SendCommand(Command,InputStreams.get(i),OutputStreams.get(i));
                        t.start();
                        // All threads are started before any join, so the nodes mine at the same
                        // time.
                        Threads.add(t);
                    }
                    //Now send at last node
                    String Command="mine nodes="+IPs.get(0)+" port=13131 BlockSize="+BlockSize+" TimeToMine="+TimetoMine+" BlocksToMine="+NoOfBlocks;  
                    Thread t=new SendCommand(Command,InputStreams.get(OutputStreams.size()-1),OutputStreams.get(OutputStreams.size()-1));
                    t.start();
                    Threads.add(t);
                    //Now wait for all threads to finish
                    for(int i=0;i<Threads.size();i++)
                    {
                        try {
                            Threads.get(i).join();
                        } catch (InterruptedException ex) {
                            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    // Each line was already printed by its own thread on arrival; this prints the
                    // round's replies again together, in the order the threads added them.
                    for(int i=0;i<Stats.size();i++)
                    {
                        System.out.println(Stats.get(i));
                    }
                    Stats.clear();                    
                }
            }
        }
        else
        {
            System.out.println("Topology not supported yet");
        }
    }
    static class Server extends Thread {

        /**
         * Starting in the constructor lets main's prompts run while nodes connect.
         */
        Server() {
            start();
        }

        @Override
        public void run() {
            try 
            {
                // Accepts forever; an IOException from binding or accepting ends the loop and is
                // only logged, after which no new nodes can join.
                ServerSocket SS = new ServerSocket(12121);
                while (true) 
                {                    
                    Socket S = SS.accept();

                    InputStreams.add(S.getInputStream());
                    OutputStreams.add(S.getOutputStream());
                    // InetAddress.toString puts a slash before the literal address; removing it
                    // leaves the text passed to the neighbouring node as nodes=.
                    String ip=((InetSocketAddress)S.getRemoteSocketAddress()).getAddress().toString().replace("/","");
                    IPs.add(ip);                                                            
                    System.out.println("Added a node:"+ip+", Total nodes:"+InputStreams.size());
            }
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }      
    }
}

    /**
     * Sends one command line over an existing connection and blocks for exactly one reply line,
     * which becomes that node's stats entry.
     */
    static class SendCommand extends Thread
    {
        String Command;
        InputStream IS;
        OutputStream OS;
        public SendCommand(String CString,InputStream IS,OutputStream OS)
        {
            Command=CString;
            this.IS=IS;
            this.OS=OS;
        }
        @Override
        public void run()
        {
            try {
                    BufferedReader Br=new BufferedReader(new InputStreamReader(IS));
                    BufferedWriter Bw=new BufferedWriter(new OutputStreamWriter(OS));
                    Bw.write(Command);
                    Bw.newLine();
                    // Without the flush the command would stay in the writer's buffer, the node
                    // would never answer, and main's join would keep waiting.
                    Bw.flush();
                    String line=Br.readLine(); //Wait for stats from node
                    // readLine returns null if the node closes the connection, and that null is
                    // then printed and stored.
                    System.out.println(line);
                    // Several threads add at once; main reads Stats only after joining all of
                    // them.
                    synchronized (Stats) {
                        Stats.add(line);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
    }
}
