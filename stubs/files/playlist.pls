[playlist]
File1=download.ogg
Title1=Remote Tone
Length1=3
File2=http://localhost:8766/stream
Title2=Live Stream
Length2=-1
NumberOfEntries=2
Version=2
