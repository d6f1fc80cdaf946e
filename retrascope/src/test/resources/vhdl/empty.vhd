-- A test design without processes.
entity empty is
end entity empty;
architecture rtl of empty is
begin
end architecture rtl;
