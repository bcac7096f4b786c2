[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8762/
Title1=Radio254201 Live (sister station)
Length1=-1
File2=http://127.0.0.1:8754/downloads/Radio254200_show.wav
Title2=Radio254200 Show
Length2=30
Version=2
