// A plain stand-in for a mining node, the program that this repository does not hold. It connects
// to the controller on 12121 and answers each mine command with one line of stats after waiting
// TimeToMine milliseconds for each block, instead of mining. It does not listen on the port it is
// told or talk to other nodes. Run it as: java stubs/Node.java [controller host]

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Node {

    public static void main(String[] args) {
        String Host=args.length>0 ? args[0] : "localhost";
        try (Socket S=new Socket(Host,12121))
        {
            BufferedReader Br=new BufferedReader(new InputStreamReader(S.getInputStream()));
            BufferedWriter Bw=new BufferedWriter(new OutputStreamWriter(S.getOutputStream()));
            String Address=S.getLocalAddress().getHostAddress();
            System.out.println("Connected to the controller as "+Address);
            String line;
            while((line=Br.readLine())!=null) //Until the controller closes the connection
            {
                System.out.println(line);
                if(!line.startsWith("mine"))
                {
                    continue;
                }
                HashMap<String,String> Fields=new HashMap<String,String>();
                for(String Field:line.split(" "))
                {
                    String[] KeyValue=Field.split("=",2);
                    if(KeyValue.length==2)
                    {
                        Fields.put(KeyValue[0],KeyValue[1]);
                    }
                }
                int BlocksToMine=Integer.parseInt(Fields.get("BlocksToMine"));
                int TimeToMine=Integer.parseInt(Fields.get("TimeToMine"));
                long Start=System.currentTimeMillis();
                for(int i=0;i<BlocksToMine;i++)
                {
                    Thread.sleep(TimeToMine); //Stands in for mining one block
                }
                String Stats="node="+Address+" BlocksMined="+BlocksToMine+" BlockSize="+Fields.get("BlockSize")+" TimeToMine="+TimeToMine+" Took="+(System.currentTimeMillis()-Start)+"ms next="+Fields.get("nodes")+":"+Fields.get("port");
                System.out.println(Stats);
                Bw.write(Stats);
                Bw.newLine();
                Bw.flush();
            }
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(Node.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
