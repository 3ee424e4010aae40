/*
 * Turns a Celsius temperature and a relative-humidity percentage into a °F heat index and four
 * enum ratings. Inputs may carry the codes that SensorData's decoders produce: 224 (high value),
 * 225 (low value), 254 (error) and -999 (missing). The rating methods screen some of these codes
 * first. The remaining values pass through substituteSpecial, either directly or via heatIndex, so
 * the high and low codes become numbers before any formula runs. All members are static, and the
 * only shared state is the read-only humidityRanges list.
 */
package app.database;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeatStress
{
	
	static public enum HeatIllnessRisk
	{
		FLU_CAUTION,
		FLU_ATTENTION,
		LOW_RISK,
		EXHAUSTION_ATTENTION,
		EXHAUSTION_CAUTION,
		EXHAUSTION_RISKY,
		EXHAUSTION_HIGH_RISK;
	}
	
	static public enum HeatRiskLevel
	{
		LOW_RISK,
		ATTENTION,
		CAUTION,
		RISKY,
		HIGH_RISK;
	}

	static public enum ComfortLevel
	{
		VERY_COLD,
		COLD,
		COMFORTABLE,
		HOT,
		VERY_HOT;
	}

	static public enum HumidityRisk
	{
		LOW_RISK,
		CAUTION,
		RISKY,
		HIGH_RISK;
	}




	/**
	 * Returns -999 for the 224 or 225 code or any negative temperature, which includes the -999
	 * code. Below 80°F it uses a linear estimate: 20°C at 50% gives T = 68 and 0.5*(68+61+0+4.7) =
	 * 66.85. From 80°F up it uses a nine-term regression in T and rh, then adds the two humidity
	 * corrections.
	 */
	static public double heatIndex(double temp, double rh)
	{
		double result = -999.0;

		if(temp == 224)
			return result;
		if(temp == 225)
			return result;

		if(temp < 0)
			return result;


		// Only the humidity can still be a code here, because the temperature codes have already
		// returned: rh 224 becomes 100 and rh 225 becomes 0.
		temp = substituteSpecial(temp, true);
		rh = substituteSpecial(rh, false);

		// The formulas below are in Fahrenheit, so the Celsius input is converted first.
		double T = (temp * (9.0/5.0)) + 32; 
		
		if(T < 80.0)
		{
			result = 0.5 * (T + 61.0 + ((T - 68)*1.2) + (rh * 0.094));
			return result;
			
		}
		else
		{
			double c1,c2,c3,c4,c5,c6,c7,c8,c9;
			c1 = -42.379;
			c2 = 2.04901523;
			c3 = 10.14333127;
			c4 = -0.22475541;
			c5 = -0.00683783;
			c6 = -0.05481717;
			c7 = 0.00122874;
			c8 = 0.00085282;
			c9 = -0.00000199;

			result = c1 + (c2 * T) + (c3 * rh) + (c4 * T * rh) + (c5 * T * T) + (c6 * rh * rh) +
			(c7 * T * T * rh) + (c8 * T * rh * rh) + (c9 * T * T * rh * rh);
			
			result += adjustForRhElevated(rh, T);
			
			result += adjustForRhLow(rh, T);
		}
		
		
		return result;

	}

	/**
	 * The high code 224 becomes 50 for a temperature or 100 for a humidity, and the low code 225
	 * becomes 0. Every other value, including 254 and -999, comes back unchanged.
	 */
	static public double substituteSpecial(double v, boolean isTemp)
	{
		if(v == 224)
		{
			if(isTemp)
				v = 50;
			else
				v = 100;
		}
		else if(v == 225)
			v = 0;

		return v;
	}
	
	/**
	 * Outside the humid band it adds 0; at rh 90 and 84°F it adds (5/10)*(3/5) = 0.3.
	 */
	static private double adjustForRhElevated(double rh, double f)
	{
		// RHelevated = ((RHactual - 85)/10)*((87 - Tactual)/5)
		// For rh is greaterthan 85% and if temperature is between 80°F and 87°F, then add heat index adjustment
		
		double result = 0;
		if(rh > 85 && f >= 80 && f <= 87)
		{
			double rhE = ((rh - 85)/10.0) * ((87.0 - f)/5.0);
			
			result = rhE;
		}
			
		return result;
	}


	/**
	 * Gives a non-positive correction for air below 13% between 80°F and 112°F. At rh 5 and 95°F
	 * it is -(8/4)*sqrt(17/17) = -2, and the square-root factor falls to 0 at both ends of the
	 * band.
	 */
	static private double adjustForRhLow(double rh, double f)
	{
		double adj = 0;
		
		if(rh < 13 && (f >= 80 && f <= 112))
		{
			adj = ((13.0 - rh)/4.0) * Math.sqrt((17.0 - Math.abs(f-95.0))/17.0);
			return -adj;
		}
		
		return 0;
	}
	
	
	
	/**
	 * True only for the four code values; any other number counts as a real reading.
	 */
	static public boolean isInvalidReading(double temp)
	{
		if(temp == -999.0 || temp == 254 || temp == 224 || temp == 225)
			return true;

		return false;
	}




	/**
	 * Thirteen bands, one per whole degree from 8 to 20°C, looked up by (int)(temp - 8), so 20.9°C
	 * uses index 12. Each range is open at its lower end and closed at its upper end.
	 */
	public static List<Range<Integer>> humidityRanges;

	static {
		List<Range<Integer>> ranges = new ArrayList<Range<Integer>>();
		ranges.add(Range.openClosed(97, 100));
		ranges.add(Range.openClosed(92, 100));
		ranges.add(Range.openClosed(88, 100));
		ranges.add(Range.openClosed(84, 100));
		ranges.add(Range.openClosed(80, 100));
		ranges.add(Range.openClosed(76, 100));
		ranges.add(Range.openClosed(71, 100));
		ranges.add(Range.openClosed(63, 97));
		ranges.add(Range.openClosed(59, 91));
		ranges.add(Range.openClosed(55, 86));
		ranges.add(Range.openClosed(50, 81));
		ranges.add(Range.openClosed(46, 75));
		ranges.add(Range.openClosed(42, 70));
		humidityRanges = Collections.unmodifiableList(ranges);
	}

	
	/**
	 * The order of checks matters. The 224 code and real readings above 50°C give
	 * EXHAUSTION_HIGH_RISK, and the 225 code and real negative readings give FLU_CAUTION, before
	 * missing values are considered. From 8°C up to 21°C the humidity bands decide, from 0°C up to
	 * 8°C the result is FLU_CAUTION, and from 21°C up a temperature-by-humidity score table
	 * decides.
	 */
	static public HeatIllnessRisk heatIllnessRisk(double temp, double rh)
	{
		HeatIllnessRisk level = HeatIllnessRisk.FLU_CAUTION;
		
		if(temp == 224)
			return HeatIllnessRisk.EXHAUSTION_HIGH_RISK;
		if(temp > 50 && !isInvalidReading(temp))
			return HeatIllnessRisk.EXHAUSTION_HIGH_RISK;
		if(temp == 225)
			return HeatIllnessRisk.FLU_CAUTION;
		
		if(temp < 0 && !isInvalidReading(temp))
			return HeatIllnessRisk.FLU_CAUTION;
		
		// An error humidity (254) counts as missing; it would index past the table below.
		if(temp == -999 || rh == -999 || rh == 254)
			return HeatIllnessRisk.LOW_RISK;
		
		if(temp < 21)
		{
			// See if the humidity falls into the desired range
			if(temp >= 8)
			{
				// At 15.3°C index 7 is (63,97]: 70% gives FLU_ATTENTION and 60% gives FLU_CAUTION.
				// Humidity exactly at the lower bound, or above the upper bound, gives LOW_RISK.
				// The special humidity codes count as 100% (HH) and 0% (LL).
				rh = substituteSpecial(rh, false);
				Range<Integer> r = humidityRanges.get((int)(temp-8));
				
				if(r.contains((int)rh))
				{
					level = HeatIllnessRisk.FLU_ATTENTION;
				}					
				else if(rh < r.lowerEndpoint())
				{
					level =  HeatIllnessRisk.FLU_CAUTION;
				}
				else
				{
					level = HeatIllnessRisk.LOW_RISK;
				}
			}
			else
			{
				level =  HeatIllnessRisk.FLU_CAUTION;
			}
			
		}
		else // temp >= 21
		{
			if(temp == 225)
			{
				level =  HeatIllnessRisk.FLU_CAUTION;
			}
			else if(temp == 224)
			{
				level =  HeatIllnessRisk.EXHAUSTION_HIGH_RISK;

			}
			else
			{
				temp = substituteSpecial(temp, true);
				rh = substituteSpecial(rh, false);

				// Humidity under 16% is read as 16 so the column index never goes negative. 100%
				// gives floor(84/5) = 16, the last of 17 columns.
				if(rh < 16)
					rh = 16;

				int tempIndex = 0;
				int humidIndex = -1;
				int risk = 0;
				
				// Rows run from about 40°C (row 0) down to about 21°C (row 19), and columns step
				// by 5% humidity from 16%. Each cell is a score checked against the thresholds 21,
				// 25, 28 and 31 below.
				int table[][] = {
						{29,30,31,32,33,34,35,35,36,37,38,39,40,41,42,43,44},
						{28,29,30,31,32,33,34,35,35,36,37,38,39,40,41,42,43},
						{28,28,29,30,31,32,33,34,35,35,36,37,38,39,40,41,42},
						{27,28,29,29,30,31,32,33,34,35,35,36,37,38,39,40,41},
						{26,27,28,29,29,30,31,32,33,34,34,35,36,37,38,39,39},
						{25,26,27,28,29,29,30,31,32,33,33,34,35,36,37,38,38},
						{25,25,26,27,28,29,29,30,31,32,33,33,34,35,36,37,37},
						{24,25,25,26,27,28,28,29,30,31,32,32,33,34,35,35,36},
						{23,24,25,25,26,27,28,28,29,30,31,31,32,33,34,34,35},
						{22,23,24,24,25,26,27,27,28,29,30,30,31,32,33,33,34},
						{21,22,23,24,24,25,26,27,27,28,29,29,30,31,32,32,33},
						{21,21,22,23,24,24,25,26,26,27,28,29,29,30,31,31,32},
						{20,21,21,22,23,23,24,25,25,26,27,28,28,29,30,30,31},
						{19,20,21,21,22,23,23,24,25,25,26,27,27,28,29,29,30},
						{18,19,20,20,21,22,22,23,24,24,25,26,26,27,28,28,29},
						{18,18,19,20,20,21,22,22,23,23,24,25,25,26,27,27,28},
						{17,18,18,19,19,20,21,21,22,22,23,24,24,25,26,26,27},
						{16,17,17,18,19,19,20,20,21,22,22,23,23,24,25,25,26},
						{15,16,17,17,18,18,19,19,20,21,21,22,22,23,24,24,25},
						{15,15,16,16,17,17,18,19,19,20,20,21,21,22,23,23,24}
						
				};
				
				// From 21 up to 21.1°C the score -1 gives LOW_RISK, and above 40°C the score 99
				// gives EXHAUSTION_HIGH_RISK, so the table is read only for 21.1 to 40°C.
				if(temp < 21.1)
					risk = -1;
				else if(temp > 40) 
					risk = 99;
				else
				{
						// For example, 30°C gives row 19 - ceil(8.5) = 10. With 60% humidity the
						// column is floor(44/5) = 8, and table[10][8] = 27 yields
						// EXHAUSTION_CAUTION.
						if(temp >= 21.1 && temp < 21.5)
							tempIndex = 19;
						else if(temp >= 39.5 && temp <= 40)
							tempIndex = 0; 
						else
							tempIndex = 19 - (int)(Math.ceil(temp - 21.5));
					
					humidIndex = (int)(Math.floor((rh-16)/5));
					risk = table[tempIndex][humidIndex];
	
				}
			
				if(risk <21)
				{
					level = HeatIllnessRisk.LOW_RISK;
				}
				else if(risk < 25)
				{
					level = HeatIllnessRisk.EXHAUSTION_ATTENTION;
				}
				else if(risk < 28)
				{
					level = HeatIllnessRisk.EXHAUSTION_CAUTION;
				}
				else if(risk < 31)
				{
					level = HeatIllnessRisk.EXHAUSTION_RISKY;
				}
				else
				{
					level = HeatIllnessRisk.EXHAUSTION_HIGH_RISK;
				}
			}
		}
		
		return level;
	}
	
	
	
	
	/**
	 * The humidity bands widen in temperature as humidity rises: 65–75% counts only above 19 up to
	 * 36°C, while 95–100% counts above 2 up to 44°C. Temperatures outside 1 to 45°C, humidity
	 * under 65%, and any pair outside every band give LOW_RISK. For example, 25°C at 70% is
	 * CAUTION, while 40°C at 70% is LOW_RISK.
	 */
	static public HumidityRisk humidityRisk(double temp, double rh)
	{
		
		double t = HeatStress.substituteSpecial(temp, true);
		double h = HeatStress.substituteSpecial(rh, false);
		
		
		if(t < 1 || t > 45)
			return HumidityRisk.LOW_RISK;
		
		if(h < 65)
			return HumidityRisk.LOW_RISK;
		
		if(t >19 && t <= 36 && h>=65 && h < 75)
			return HumidityRisk.CAUTION;
		
		if(t >14 && t <= 39 && h>=75 && h < 80)
			return HumidityRisk.RISKY;
		
		
		if((t >10 && t <= 41 && h >=80 && h< 85) ||
			(t > 7 && t <= 43 && h>=85 && h < 90) ||
			(t > 3 && t <= 44 && h>=90 && h < 95) ||
			(t > 2 && t <= 44 && h>=95 && h <= 100))
			return HumidityRisk.HIGH_RISK;
		
		
		return HumidityRisk.LOW_RISK;
	}

	
	
	/**
	 * 
	 * @param temp temperature in celsius
	 * @param rh percent
	 */
	static public ComfortLevel comfortLevel(double temp, double rh)
	{
		ComfortLevel l = ComfortLevel.COMFORTABLE;

		if(temp == 224)
			return ComfortLevel.VERY_HOT;
		if(temp == 225)
			return ComfortLevel.VERY_COLD;

		// Negative values, including the -999 code, return VERY_COLD, and values above 50,
		// including the 254 code, return VERY_HOT.
		if(temp < 0)
			return ComfortLevel.VERY_COLD;
		if(temp > 50)
			return ComfortLevel.VERY_HOT;

		if(temp == -999 || rh == -999)
			return l;
		
		
		temp = substituteSpecial(temp, true);
		rh = substituteSpecial(rh, false);
		
		// 25°C at 50% gives 20.25 + 10.45*0.5 + 46.3 ≈ 71.8, which falls in the COMFORTABLE band
		// of 65 up to 77.
		double twi = 0.81*temp + (0.99*temp - 14.3)*(rh*0.01) + 46.3;
		
		
		if(twi >= 82)
			l = ComfortLevel.VERY_HOT;
		else if(twi >= 77)
			l = ComfortLevel.HOT;
		else if(twi >= 65)
			l = ComfortLevel.COMFORTABLE;
		else if(twi >= 55)
			l = ComfortLevel.COLD;
		else
			l = ComfortLevel.VERY_COLD;
		
		return l;
	}
	
		/**
		 * Grades the °F result of heatIndex, although the input temperature is Celsius. The 224
		 * and 225 codes are settled before heatIndex runs.
		 */
		static public HeatRiskLevel heatRiskLevel(double temp, double rh)
		{
			HeatRiskLevel level = HeatRiskLevel.LOW_RISK;

			if(temp == 224)
				return HeatRiskLevel.HIGH_RISK;
			if(temp == 225)
				return HeatRiskLevel.LOW_RISK;
			if(temp == -999 || rh == -999)
				return level;
			
			double hi = heatIndex(temp, rh);
			
			// -999 would be an error for the heat index (not the reading)
			if(hi == -999)
			{
				level = HeatRiskLevel.LOW_RISK;
			}
			else if(hi >= 130) // 130 F+
			{
				level = HeatRiskLevel.HIGH_RISK;
			}
			else if(hi >= 105) // 105-129
			{
				level = HeatRiskLevel.RISKY;
			}
			else if(hi >= 90) // 90-105
			{
				level = HeatRiskLevel.CAUTION;
			}
			else if(hi >= 80) // 80-90
			{
				// hi >= 80, < 90
				level = HeatRiskLevel.ATTENTION;
			}
			else // < 80
			{
				level = HeatRiskLevel.LOW_RISK;
			}
			
			
			
			return level;
		}


	
	
}
