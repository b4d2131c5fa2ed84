package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

/**
 * LR tables of the SQL grammar (src/main/cup/sql.cup, generated with CUP 0.11b, -compact_red),
 * in the layout parser/LrParser reads: production rows {lhs, rhs length}, action rows of
 * (terminal, action) pairs ending with (-1, default), goto rows of (non-terminal, state) pairs.
 * <p>
 * Each table is stored as Base64 of a DEFLATE stream holding, big-endian, the row count, then
 * per row its length (-1 for a missing row) and its shorts.
 */
final class SqlParseTables {

	static final String PRODUCTIONS =
			"eNrFkwdTU0EUhV9eCYlBsRcUAQsdFERAEERAQYpBigI2ICGA0ovEiqIo+u/8R0L2281kw/OBM+o4zjfnnnPv3d0XDMP30zAMU/33" +
			"bf8TFNo0rAS/GwYUvoWfpKxbHr4XLQ+65bzOs9f9ez23npN7nN8ySH+GYScYoH6WOefS6ECRr6W/ln316HpyN6g3UG+gr4F6HfU6" +
			"dA26Bp1J/iB1yUP4SdrQgf4EQ+RD2zfb4QF8P3n/9s13WMb9yshLHid3gj0b/O428D8riv5P6D/la+a8gevwLXyn8b3GDxo/Kor5" +
			"p+EZReGfhKcUhf9FUdx/E3+T+ld0OoX/DS2Zzftn8+6rvOcq/ip7VuhfQdt8B5vvatMfpi+MHyZ/i7rkBeb9b17UeEnjZUVxjy50" +
			"F7oZ3cy9ml3qfeg+fKkLeO8Ccv3ofqVFvpt8N/oOOkkHCr+dejvfIamlH0ywhX0t+JJ32d+KblVa9LdRb0N34HcYWTAzwevsl6xm" +
			"XzX5aur3mCd5X1HMH0IPoR+hbyqaLrT2pJuY06S0OFcj9Ual/ZpOrZdzv3LmF6OLlRYsYW4J+wrJFeJfwddZQa6CXCm6lL+/JJ0U" +
			"FpEroq8SXam0DX0p9auKVgqvkZOsYl4V+RHqI+SH0cP4ko+p75+Wi/5XND2o522N8twB6Gh1t7miP8LcCL+7CN89onypA1pOMghD" +
			"Wp9/17kTfN8JzrHIORc5xxJ6Cf2K3EPqkmPMGUM/Ze9zdJK2RjF3FH8UHWdenHqcd1zDX6P/MPeZJD/J+WL0xcjHyMfIH0FP0TdF" +
			"/rai6OtB96BnyM+wJ4v3niY3Te4F/kv2zNI3S05yjvoceh49j15ALzDvKPM78TvRxxTFPkdjL/lecg9caUJ71/oA5xlg3iB6EP0D" +
			"fZ7+XPpzefc8cnnU88nnM3+L3Bb96ToDZkLxO89hXg55XT9h7/5puei/TdODet7WKM8bgOLvZ5n6Mn3jvP849Wf0R/GjvF+Ud48q" +
			"X+qAlpMMwpDWp+cyfgFc04dV";

	static final String ACTIONS =
			"eNrtXAm8TVUXX3vvZ0jmEMK78cgUnnn2zOMzPSRjZo/nUcYMmefImDki81CGTFHGJJUkKpRSmohESuXeb51z1j1nveuch+ee+336" +
			"/N6P/75rr73W2mvPw9kAah8AhMF6SObz+f7GcAOQkAWSweOQHJ6EFPAopITc8BDkhFTwCDwMhSA1FIM08ASkxb90UA7SgwcyQDbI" +
			"CJmQIyv+nx4yQ0GUUhRTZ0ZKRozNjn+P4V9llBwBjaAiDILCMBmlTYH8MBUlzoGyMBcqwDzIA/NR2wKoBK9CJLwG4T6ftzfaJtFG" +
			"L2Jy/JeC2azR/yK8SegjPEv4q57POLVPjzFo54i2nWjJ4SVVDKapIhj3kh5XFqJQ5UDi/9aG9kcALQzKyXUYfv4WuhOPPX9yiIVq" +
			"EAfVyTYnWZoNXwfI0WhXCT+xleWkP041MX0Rr6JgoarK/HVF58mhqpg8CeUy/5lpTiea9ziVA8OLA+hpQcltECY3Qw25C2rCUqgt" +
			"t0IdudPWFwnkiVNM92XCbwjPE54h/JnwFOEsmzxp9N8IZxo6oL5pRxzUsbHJRoZ3AMm4TthAT5MPamA4mmTVNGXlg1pIr0f02syW" +
			"+oRf6nryQHNsIc3MdLmgKcYdJZ5ndJ582NqqQ0P8fZDoe3TeWGjC8tGY6WhPuD8gvxrtHcTCEA5dsB33Qv0toQh0x5beF0pBRygD" +
			"8RAFz2Due0I96IGhVtABukI3aIdcfVBnN6T2xtgOKLcTcreH56ANpo4zbekBLcxwBDzFdB9wWbdWTtd0veFiP9Hyo57+kBcGY2gI" +
			"FIAx2LONxl5wAFoyCnvIcdgbjsAyGAbFYSCUgLFQEoajPSOhNDyPvd0gqAJDoSqMxzJ4AfPwLsmfYeYxj3gH9V4k/VcIL4Ugr9vI" +
			"lm2mLeGwgeqNFn/ZPRu8/Un3GmbP1RDk+RPSu4Jo7tZlXs5xYqYNXbNpO+GvhCeoD2iE4d9ctjG5Xr/1uuk947KuB7Lt6kh3MfmB" +
			"f/6Vsmc/8MkD2Q9k37XsLHc05zLGrG/09YKf389nxf+E8dnJztvLNOdp3q00Fp8kfPM2en7E+JR6vEX7/jZptPVHwWDOL9GL00NQ" +
			"Plnv0pfHbXzzXRLkfI5piuj58sAcl+akQZ7ve3dT/flMH+txLWvOu3LBfMzHghCUl6b/FxfytkvPUyX4A9cMu/WwR4w15zXRIgPS" +
			"t+rhp2ELhh/R810JrqB9v+LvXfrvFrAMnoLl+LsGrfOq62laAc7RfU2JVo3WhpdIfpEE/soLq+/BZ2ttfJYSy+c7qA8/QAM4j/qz" +
			"kh1PIzYMapuNgXPQGj5FCz5GW06ghEMo7SOU+glKOopcx2ACnIEX4RRMg89gOhyHGXAYZsJpmAVf4CzjCLwMJ2EJvIf2tdF9ius4" +
			"eALWW2s5XyPClojFqQ1tZP57PVH/tYBNSZrbeuBrCge3n4uGg6xtfej6Gklrq1Yddnc9MBK2Yp7m0R7NDubL7aw9f0A4V7cnmL5t" +
			"BnugOWh7En+Qjhu0t7Qb858xBH3Vn4S/E163KYOEfvLAAZb+iMs2NkZ9HwTV57z9D4T3760PMPfLniXsTxjrftn54qgMDlG5fMni" +
			"+hD2JexCGE/o3+PvQdiVsDNhT8JehJ0IuxH2I+xO+BzZcljvfzxwNrjjn1nf3iN8n/S2RswXvD7d9F+rEIx7Wp9zkencQnvAPzJa" +
			"ZuoPfsbwoxR/gcVnIsxC2FDnaQ2XMdyEaI1p7nDD7GPD4SqbH2k8OwPmTDTXoPHZA9etuYSZZntAGo32Fsn/O4C+I4BXk3nTRuY2" +
			"PW4V+GC1kLBOANKS6TJ7iBQQL5KZeUj4OwwGilRYL/625bVkSdIjqB79o6ddI1Iax1g6jc61vP5zrbd1ntriYVYP/9Jpa0UaRvMa" +
			"ZSXSYZowGzs0WUrPX7jIZpxbiOymP2JEZ1gkOsEroiPKekeXVV6UxTQlSP5bJKMuxRXFcHGi1Tb6bVEBGoqK+Ds7/k6l66knPJYu" +
			"fd6N5SMeY+ch7o/nHpGT+aCOlTfi8YgiRn5cn58H+4whkvyeB/MQEZI9zBiRl+1z52P73E8wegHL/wL7Y1GI+X8f8RRmtJqEe13w" +
			"UTGSXcuh7ieHiqIEDBCRyFM6BONmGfJXyUT8VZrxl3TBJ6Xu0Bea/rIOvO6227EiCiaKyqg/tf47Dldok0RL02ctRX2MS+GyHcFd" +
			"y0wU1cz8Gfmpzs5l65tx2jlupLDOiCeJWjZ8dG7kS8XS1E2E72HX+4bJQjt7bqaHm4rGGE6rhxuLRqw+x4Sgjb3pQptJQ7KLuiD7" +
			"SRq7W2A4eQj8U8ShzrVida51InUpJUvTLhG+h1zwVTaaj+ykfnQIG4O6UdiNOXkF0vs29dndmd7YEPSJ2rjQ04V1jTZ3jXPsh0qK" +
			"eJbP3u7m07su6H0uzmtpPquV3VoaY/uiL/uFZL7kEf3ZOD+A1afyLuR1kHv137uGcIdtPRkohiVSh4azOjQikXnPKOa30YxvDPNb" +
			"ObKD9gC8XyfhfOFb3Uf36ntL3le3Of+5YHMu8gPZ/wVixD3ZYtlxNgm+OGdj23mzbkaIaS7so3xEeIywP60X50CsmI3lPRfXrbMY" +
			"/ybCzXp9yC2WsbqxmNWtedZ9RbEAZcxn9WkRCy9ksjcSvkFrwVehsFjC4jeQHraf4H2dcD3hFsKjAfdsTt3SHjxilTE2mrL2B6Q5" +
			"fV/NaWPEOlYW6609HvE65nUDy6dxH66HeIO1+Y3Is8m6Dyi2sDLazNIeJNqbLH4riz/gus9yiR0ujL1u2/zWfWezR+x2ae/20yD2" +
			"s1+GpI1GiL0u+GEV4cfUTx7AdnuQneV+aLbPaHEI499lce+HqA4cdqkO7A2B7R+4ZPueENh+1CXb95l7sRHiGKOv1utVF3GcjSEn" +
			"WPxoYy0pTmJ4EcV/xuIXGuf3OHeMlWsC7q9/QePQGVgqTpv7juFypeM8lf/OJc6iP/xn2qmgnTiv79n0E+dgufiW6TlCOIjks7mJ" +
			"nOwgX5urfJ/IPJidwXh7GHfH5XjUUdjIkxxM62sP/s4IbcU1tO83aC+uQndxBXqLX2CxuARLxGVYI7T7F/5vRfLo895w4YPHZXKj" +
			"DkkFReXDUErchCjxD1STyaCeDINnxJ/QQQJ0Ezegu0yJ/pVW/RFenFv9xXxQwDhPEtcZ7QnCvIQF6azjd8ZTiDAfYQTluSP5shfz" +
			"A32r4G3D7tK3ciE/mt4uLNyI7la4oce/HxgBeWVmyC8zQQGZBgrKdFBIZoDCMis8KXNCpMwIxWU2KCGzQ0mZHkrJLFBa5oDKMi1U" +
			"kY9BVfkIVJePop35yUcdXLK3srm+DLbsOFmelXVbwnaENdg9eXfKQveft74Lsu8DebLo/1d+H8h7IO9fIy8M48Ndkp1KH5f845HR" +
			"Rz5FfbJ2jp47yeOWOWZ5o/V74JrNicmy+KuQfjoz9lZGzHSHaZs45KklyWqk+zAIYzG0kfldKpM7zWs1Nq41d8j30/r8MTF5Bl/j" +
			"u9DblOmN0c9/tPx7ZOR/wQe1qVxrBW+O5a1qzNNlScxTKZfKWLO5dRBtjmJlop3PepIk15LX0KE+tUhkHzcMcsuKLH+VmE11b90n" +
			"lVEB+6TFGX89V/rlYLT7GFmDzWlrWvuhsjbmqRbLTyljz1PWsdZ+si7y1LP2Q2UDa79TsrWttyTRoll8QxZfwtgr0NtdE9NHeWVj" +
			"Rz+1kM3uaszxyM5MX8Wg+S9atknQxqx7wMEu70D5AfeMZUuWv/I28a1ZfAUX7GuAOtoHxacJ7hzLdkE4D3SjvytNfu3AaGV1XR7Z" +
			"KTj9oCm3DGE5V/qRXLJbEO11w77Y/2n7PLJnkMu7ehDGvAbGfrmMx369t7UnLgda++XyWYzvw+L6ueijvkH2UTGX7BwQZDuLumTn" +
			"80G2M1Lfm46VQ3AcH4Z1ZigbO8exMWgU/h7Nfr+Av4ezOcAItl8aTulHMlou4uN3JHIS31hGe4wwh64nQk7ANBNZfG7jHRY5idEe" +
			"N/a+5VR4Vr4I/eQUWCFfMm0bINnZu1zIwvNYeJrzPre03szoI2eyedMsln52IunnmHEr5Vz0OX0f4u3uwL+AlU9PB55XGE8vsmGJ" +
			"i+14aZDrXaxDvpYznrg7PDcYfMu8XD8XkatZHaHv03wf3qFM/92PQbbvVUXL1x3enNJ0fOpAv+hAp+/LfNds37C6lf8G4edkyxEW" +
			"97tOqy93O6THdY/cp79hVU/uhXi5n6XdTPiG6/fN4iT7Ps5H91R87ahveRfL7hDjPWx+/2FvN9278bWl+6l5MLzRttyse3Zh7BsQ" +
			"LS3d8fFVpXXQcVwjHTN9qOmNl+wtL29Xsu0E6xNPot383G8B8Xxh6Zf8XJG+N/POJ93+N7n876hFkdzvoJE8b/pAK5MYeRblfoM8" +
			"lXQejab/Nn3SgbAjIe1H+Srb1rFw+UPC9iMvMf/wdqrJoO/LfO+zdnvBzGOkvHgffqNyyMYPWh4/Jjxs4/uKlOZaQLl2dqgb1x3q" +
			"QSebMskEMUpBW5UKRqlkMFqlgTEKYKxKAePkTRivJEyQ2D/71pF9swnp3oTvVePbKsOHLD8bCJfaxN+pzrU2abW38zIzPSsc9L/m" +
			"QF9OuEzvo0arDKg7I4xT6WCCSs/4VhKucZCzgHAu4cuECwn9bW0x4SuESwgXEa4mnEc4x+hbVG4sr1eMeYXyWOO/yon014w5jspl" +
			"zaFUOCvnpQ5v8S0h/+Vh8iKQvozk5WXy8rF0r9qPTapAImPHcQf6T4ST9fjZqgK8rCpa7/ipchg3XW8D01QJmKlKwSxVnKWfSjhe" +
			"Tz9dlYEZqiyLf1GXM03xb4YmEE4inOjwZuMUwrGE45LQPugOpM/4ljFSNWD1thrzu/a93yhjH1CxfT5VC+JVTWbTcMKRRvtWdZDH" +
			"+q4lXtVjvCMIXyAco/MsVNHMhoYONvB3EEcTzrAt93jVDOvEOKobY633LP19kMqdYPwboFo61BPNhlYu7qG8HLR9uH4K2753CuWv" +
			"HZZBexftnkNIfa3XqNPtVBcMv0Q0483OZqobNFfd8fcMok81vmFQsRieTLTphNNcsndmEPfm/W30B4c+p3cifc4JB/p3DvTPCL93" +
			"iP+R6vZgU39BNQRtnEj5nkDxQ5kvxtvPe9SIhGOxb5j9WkL57/ynxjTjobEaB03UGGivJsAShetX31BKT+eOvnSEzQnTh+B7qQyE" +
			"Q6xvitVkFt/CwZ+XHOgXHMp6RiJlfZLqOa6HvSsC+iAtbK2FB6i5znK8K9l4u9xB1y829NRQVy2DjmoJdFJLobNaDF3Va6aeLuoN" +
			"tGEjs4ff/R5l3aFT6wLu0Gm8a1h4FRsbV2DaMbfRrckfGVC37mAd6qVxxjuMcHASZIxIQpoXKJ/WXfcuahPLP7/3TnXfO4TNFaZR" +
			"eA/S6T0N77PU5nbi2L3D/k3SwDmz2mXNmdVuh/dK/e9q9A14P1uj+d/4+Oo/ByuXSA==";

	static final String GOTOS =
			"eNrNWnlwTVcY/51zXiISgthpiOUlllhiTdSSUlupSkQahNiCEJXYQi1VLWJXJlOK1gxFVauLUkxs045pS43xh07LVHW0tKat1tAy" +
			"2t6XvNx73Hvuvefe90yS/HHP+77f+fZzzncXgJ0GEAYCBqr8rwT5T/lTaLEKxQsPqiMEnVEZnVAN0cqvJNRAc0Qpc2oiAbXQEbUR" +
			"iToIR110QD00RH1UQgO0UEZd0ARt/PKo/xqqaAnh9FCX11A0ZocQwz7x/w7Dq+wglrH2WMHi/TQPhrNtunk+2hsC2iZ1nMbWc/S1" +
			"3Hg1h1nIjQs4zBx13JfN5ugzuXGeQX8ayzXx0ydnGodL48YpkrHyyejOxamtLk58HFpx8mPVWE9i9TGFNdB49J5/XAuh9GNUogcR" +
			"Ro8qVfAmIrANVehhVMVbSmXsQDT9VJNPP+Bk7FflP0G+QSK5FGBNKH6SCya8cKWaBykVOVCp4MF4EgOMvqOnJgfJAdryuK5hJX4k" +
			"IVXgQ3U0whSFn490ZGAURmI08jBB+S9Apo3cKN3cInVuPjkvMd+DRuSUDUZnHyl2YB9V683UTmz2ycEqvC6pf6+Efv2cXYI5Pt93" +
			"CuKxQdInfd5mWdilt2edAKvHrJXArJHArHZg10oJeYUSmBUSmOUSmGX2GGySwGyUwKyXwEjkDRJ5g0TeIJELSOQCKyTWS6iCWY1x" +
			"WOVyf9PrfM3BHhHI3lBFO7uwvezssrFtq4v9S9sf4vDQQOsN4z4yDLtt/U3Gu8qptsdv1zvCPaolrhty1RSX0AxXHZ4NB7i4fhTY" +
			"2YKTj9gYh4PCXI7AUeU0O6bMPSL0LReHAjxXo3T6ik10WeXzFGfPacn6/lygoywvZx2ulSsB1GNFu5bF4JppnpJxy6LejflphRtB" +
			"t7F0z7ht6NFK6X8pe8gdSRn3TOj/WMh+YCqzPaFIIFB970iqcuMIddyBhHH0EHXcnrDHnF+fvmrGeiZ10JnUVvr4WuhPamAAicJA" +
			"UhMzSV11XjaZ6FhXG1J2/xPp19GI0xEtOBes+uGGDtaXJmcIaeLvRWJc9J3xjvaiRBIXYH7CS+KkxaidKrsTSTCxsYvUOkwknRzq" +
			"TuR0J+mwkSY1M9bExizh+dGaaPd+XpKhjluQQSZyki189cnow437m8bCS/pZ8AZa9jfPk1RkkDTFlmFCn2LJYHXclgyVrLOUAM6Q" +
			"KJ196Sa28T5mWvg/yoI3xt15QrLd9aEkR6q2vSRXrjclM1R5c0leSW86j+Rze9x8SbvmushXWSzmWfixQEBbZLGml1Sw/sHD7eke" +
			"ZJEiW/xYsr3cbPWS3Q7rcV859Hp6Gw47eB5wxAH2mAPf9HNPBDEuetlnXJzbX7qYcy6g+8qnyEXpM95LbqI73Yce5Ff0JDds9w0v" +
			"uYznyBXd/LdN5vvwP6KQXHVmD/nFRJ5vn/nJZS4j4aWVkU7uIpMCY2gYJtJQFJD75bTmeXumSdhTncMnqPhZtIOED7yuZAtdPK57" +
			"ADHi5URI6ksU4Hh+Vxt+Fxt+Oxt+Gxt+vA2/tQ2/lQ2/pQ0/1obvteE3t+E3s+HH2PAbS+Y52kFdhSrYphhPmwRhjbUIwpoPZA2K" +
			"bOocgE1KT0O72fcVtKcDe3qXw77IxzSFi2mqhA0exNEMm9ykcXJ8+OHaMzqabio3l46QiFemIF7+3ppmCfDjghBfXl625JqbLInL" +
			"CWL+ebn5EnJ5/GyH+IIKcJ4H/54gkW5wgC2SwGyx4G1zkM8dEvH2ydwp10/SPc7f89P3BLQDAtqHAtpt03frfegVPE0vK5jvOPx5" +
			"F/YVq3HTvok4oX4TEU+P2z8vpF9YPC/0YBD9THotim04Y5ufvvQr9KNntecS9GvtmSo9Z+p/L3rB+F6NfmvyXs2DZ+lF25j2opdc" +
			"P6dvTn/AaPo99/sa99t+fh/6B1cTVUq+wehKryOJ/oxu9Ab3LYYvLr9xa+Cmu3tNesviHrD0W5ZS3b8LvgMx89sXwz8Fsb8jiPVd" +
			"QU3/7R/Xw3x6Hy+ycCxglbCQhWARC8Ni+i9eYgxL6AO8zCKwlD7EKwy2eU1n9Sx4ddXnZ/Y663DzalvIrCmgRTle4+msaoU9O/qy" +
			"mADmxgloLQW01tIyl7OOQXvntowlCb5d018la5T1kKhRzY85rLeBNpv1C3r+5rAhEnlKNeVNYlqfm83SBXMzDOeOer6zUer5nsMy" +
			"MZWNFJzzoZjGxmMGG2fez3NyprIsqX7+BTbBQJvOsg20PJZj36ewqQ76Ql9MpgtoMwS0fAFtloXcuQbaM2yeg/W4SNuX2WJxD8WW" +
			"GOjt2FKkskJX724eed/JVjp4Dumzd42Atk5A2yCgbTTQJrMirq63WOjdbMHbKqBtV2M1lO1CCtth61sh22eLSWG7xc812V7J56xl" +
			"+P0m+DL++5Ly3O9DjdhxrU9gRy1wxaa8xuykiPc/FtkTdQ==";

	/** Decoded once; the parsers only read them (every parse asks for the tables again). */
	private static final short[][]	productionTable	= decode(PRODUCTIONS);

	private static final short[][]	actionTable		= decode(ACTIONS);

	private static final short[][]	gotoTable		= decode(GOTOS);

	private SqlParseTables() {
	}

	static short[][] productions() {
		return productionTable;
	}

	static short[][] actions() {
		return actionTable;
	}

	static short[][] gotos() {
		return gotoTable;
	}

	static short[][] decode(String packed) {
		return ByteCodec.decode(packed);
	}
}
