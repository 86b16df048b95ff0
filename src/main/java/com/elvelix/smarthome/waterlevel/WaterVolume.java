/*
 * Converts tank dimensions in centimetres into litres for the volume display in TaskEsp, dividing
 * cubic centimetres by 1000. Any unit other than CM yields 0.
 */
package com.elvelix.smarthome.waterlevel;

import java.text.DecimalFormat;

public class WaterVolume {

        public static double GetCircularVolume_Liters(int Diameter,int Height,String Unit)
        {
            double Ltrs=0;

            if (Unit.equals("CM")){

                double PI = 3.14159;
                double pots = 4;
                // Cylinder volume is pi/4 times diameter squared times height. For example, d 100
                // and h 100 give 785397.5 cm3, which is 785.3975 litres and is rounded to 785.
                double VCM = ((PI/pots) * (Diameter*Diameter) * Height) ;
                Ltrs=VCM/1000;
            }

            DecimalFormat df = new DecimalFormat("0");

            // DecimalFormat rounds half-even, here to whole litres.
            return Double.parseDouble(df.format(Ltrs));
        }

        public static double GetRectangleVolume_Liters(int Length,int Width, int Height, String Unit){

            double Ltrs=0;

            if (Unit.equals("CM")){

                // The product is computed in int before widening. For example, 100 x 50 x 80 =
                // 400000 cm3 gives 400.0 litres.
                double VCM = Length * Width * Height ;
                Ltrs= VCM/1000;
            }

            DecimalFormat df = new DecimalFormat("0.0");

            return Double.parseDouble(df.format(Ltrs));
        }
}
